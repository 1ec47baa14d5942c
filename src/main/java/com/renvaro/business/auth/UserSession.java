/*
 * Holds one user's signed-in state on the device: the Android account, the data encryption key,
 * permissions and profile properties, cached as account user data. The factory methods build a
 * session in one of two ways. For a fresh login the session fetches server data at once. For an
 * existing account it restores the cached copy first, then refreshes it on a background thread. A
 * refresh runs four fetch steps in a fixed order through an AuthFlow and stops at the first one
 * that fails. The outcome sets status and is reported to the SessionCallback at most once, while
 * permission and property changes go out through static dispatchers shared by all sessions.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.AuthStatus;
import com.renvaro.business.EncryptionUnavailableException;
import com.renvaro.business.LocationTrackerService;
import com.renvaro.business.LoginResult;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.UserProperties;
import com.renvaro.business.UserPropertiesCallback;
import com.renvaro.business.UserPropertiesDispatcher;
import com.renvaro.business.WellKnownPermissions;
import com.renvaro.business.auth.flow.AuthFlow;
import com.renvaro.business.auth.flow.EncryptionKeyFetch;
import com.renvaro.business.auth.flow.PasswordExpiryFetch;
import com.renvaro.business.auth.flow.PermissionsFetch;
import com.renvaro.business.auth.flow.PropertiesFetch;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.common.BinaryEncoding;
import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.QualifiedUserName;
import com.renvaro.common.StringUtils;
import com.renvaro.common.ValueEvent;
import com.renvaro.logging.Logger;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.services.identity.Permission;
import com.renvaro.services.identity.UserProperty;
import com.renvaro.services.logging.LogLevel;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
  private static final String LOG_TAG = UserSession.class.getSimpleName();

  /**
   * Because this is static, every listener hears the permission lists fetched by any session, and
   * each event's value goes straight to onPermissionsLoaded.
   */
  private static ListenerDispatcher<PermissionsCallback, ValueEvent<List<Permission>>> permissionsNotifier = new ListenerDispatcher<PermissionsCallback, ValueEvent<List<Permission>>>() {
    @Override
    protected void dispatch(PermissionsCallback listener, ValueEvent<List<Permission>> e) {
      listener.onPermissionsLoaded(e.getValue());
    }
  };
  /**
   * Also static: registerProfileListener adds listeners, and notifyPropertiesChanged sends them
   * the current properties object on each load, parse or fetch.
   */
  private static UserPropertiesDispatcher profileNotifier = new UserPropertiesDispatcher();

  private Account account;
  /**
   * The encryption key in its encrypted form, decoded from the encryptedDataKey entry; it is set
   * to null whenever a new encryptionKey is stored, since it would no longer match.
   */
  private byte[] wrappedKey;
  private byte[] encryptionKey;
  /**
   * Derived from the account password and the hashAlgorithm entry; changePassword re-derives it,
   * and the wrap and unwrap helpers derive it when it is still null.
   */
  private byte[] passwordKey;
  private QualifiedUserName qualifiedUserName;
  private String displayName;
  /**
   * Volatile because the validation thread in the constructor writes it while callers read it
   * through getStatus; it stays Unknown until a refresh outcome arrives.
   */
  private volatile AuthStatus status = AuthStatus.Unknown;
  private AuthenticationOperationException authError = null;
  private DateTime passwordExpiry = null;
  /**
   * Volatile because fetchPermissions swaps in a whole new list, so hasPermission sees either the
   * old list or the new one.
   */
  private volatile List<Permission> permissions = new ArrayList<Permission>();
  private UserProperties properties = new UserProperties();
  /**
   * Cleared after the first notification, so the session reports success or failure to it at most
   * once.
   */
  private SessionCallback callback = null;

  private AccountManager accountManager = AccountManager.get(AndroidContext.getContext());
  /**
   * Each session has its own AuthFlow, and its last error becomes the cause when a fetch step
   * fails.
   */
  private AuthFlow authFlow = new AuthFlow();

  public static void registerProfileListener(
      UserPropertiesCallback listener) {
    profileNotifier.addListener(listener);
  }

  // Create a new linked account from read-in user credentials for a newly-logged-in user
  // Or open a session for a previously-linked account
  public static UserSession fromCredentials(LoginResult creds, SessionCallback callback) {
    AccountManager manager = AccountManager.get(AndroidContext.getContext());
    AccountStore accounts = AuthManager.getInstance().getAccountStore();
    // Looking up the qualified user name decides between reopening a linked account and creating a
    // new one.
    android.accounts.Account acc = accounts.findAccount(creds.getQualifiedUserName());
    UserSession session;

    //don't update account if it already exists
    if (acc != null) {
      // The login's password passes through forAccount to changePassword, so the stored account
      // password and the derived key follow the latest login.
      session = forAccount(acc, creds.getPassword(), callback);
    } else {
      acc = accounts.createAccount(creds.getUserName(), creds.getQualifiedUserName(), creds.getPassword());
      // The new account gets this login's token at once, so the session's first fetch below uses
      // it instead of needing a second login through the authenticator.
      manager.setAuthToken(acc, acc.type, creds.getAuthToken());
      manager.setUserData(acc, "qualifiedUserName", creds.getQualifiedUserName().toString());
      manager.setUserData(acc, "displayName", creds.getDisplayName());
      // New accounts record SHA-256 here; wherever the code reads this entry and finds it empty,
      // it falls back to SHA-1.
      manager.setUserData(acc, "com.renvaro.UserCredentials.hashAlgorithm", "SHA-256");
      // Passing isNew as true makes the constructor fetch server data on this thread, so this call
      // blocks until the fetches finish or fail.
      session = new UserSession(acc, true, creds.getPassword(), callback);
    }

    return session;
  }

  // Create a new in-memory representation of a linked account
  public static UserSession fromAccountName(String accountName, String password, SessionCallback callback) {
    Account acc = AuthManager.getInstance().getAccountStore().findAccount(accountName);
    // Returns null when no account matches the name, without opening a session.
    return (acc == null) ? null : forAccount(acc, password, callback);
  }

  public static UserSession forAccount(android.accounts.Account acc, String password, SessionCallback callback) {
    // With isNew false, cached data is restored at once and the server refresh runs on a
    // background thread, so this returns before the status is known.
    return new UserSession(acc, false, password, callback);
  }

  /**
   * Delivers the outcome on a new thread and clears the stored reference after taking a copy;
   * later calls find callback null and do nothing.
   */
  private void notifyCallback(boolean success) {
    if (callback != null) {
      final SessionCallback pending = callback;
      new Thread() {
        public void run() {
          if (success) {
            pending.onAuthenticated(UserSession.this);
          } else {
            pending.onAuthenticationFailed(UserSession.this);
          }
        }
      }.start();
      callback = null;  //once our callback has been dispatched, clear the stored reference
    }
  }


  private UserSession(Account account, boolean isNew, String tempPassword, SessionCallback callback) {
    //are we creating a new user session?
    this.callback = callback;
    this.account = account;

    try {
      // Runs before any cached data is loaded: it stores the password on the account and derives
      // passwordKey, which loadCachedUserData needs to decrypt the stored key. encryptionKey is
      // still null here, so nothing is re-encrypted, and a failure is only printed.
      changePassword(tempPassword);
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
    }
    if (isNew) {
      try {
        // Reads back the user data that fromCredentials has just written on the account.
        qualifiedUserName = new QualifiedUserName(accountManager.getUserData(account, "qualifiedUserName"));
        displayName = accountManager.getUserData(account, "displayName");
        fetchServerData();
        saveCredentials();
        status = AuthStatus.Valid;
        authError = null;
        notifyCallback(true);
      } catch (AuthenticationOperationException e) {
        // When a new account's fetch fails, the session is kept as Local whatever the failure
        // reason.
        status = AuthStatus.Local;
        authError = e;
        notifyCallback(false);
      }
    } else {
      // The cached key, permissions and properties are restored first so the session is usable
      // while the refresh below runs.
      loadCachedUserData();

      new Thread() {
        @Override
        public void run() {
          try {
            Logger.log(LOG_TAG, LogLevel.Trace, "Starting new thread to validate/update cached user data");
            fetchServerData();        
            saveCredentials();
            status = AuthStatus.Valid;
            authError = null;
            notifyCallback(true);
          } catch (AuthenticationOperationException e) {
            // Credentials the server rejected (fault code 54004, reported as CredentialsRejected)
            // mark the session Invalid; any other failure leaves it usable as Local.
            status = e.getReason() == AuthenticationOperationException.FailureReason.CredentialsRejected ? AuthStatus.Invalid : AuthStatus.Local;
            authError = e;
            notifyCallback(false);
          } catch (Exception e) {
            e.printStackTrace();
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof ServiceFaultException && ((ServiceFaultException) cause).getFault().getCode() == 54004) {
              status = AuthStatus.Invalid;
              notifyCallback(false);
            } else {
              status = AuthStatus.Local;
              notifyCallback(false);
            }
          }
        }
      }.start();

    }
  }

  // Restore the user data cached on the account
  private void loadCachedUserData() {
    qualifiedUserName = new QualifiedUserName(accountManager.getUserData(account, "qualifiedUserName"));
    displayName = accountManager.getUserData(account, "displayName");
    String storedKey = accountManager.getUserData(account, "com.renvaro.UserCredentials.encryptedDataKey");
    // A missing or empty entry leaves wrappedKey null, so unwrapping is skipped and encryptionKey
    // stays null until the server supplies it.
    wrappedKey = StringUtils.isEmpty(storedKey) ? null : BinaryEncoding.decode(storedKey);

    try {
      // Decrypts the stored key with the passwordKey derived in changePassword; on failure
      // wrappedKey is dropped and the session carries on with no key until fetchEncryptionKey
      // supplies one.
      unwrapEncryptionKey();
    } catch (GeneralSecurityException e) {
      Logger.log(LOG_TAG, LogLevel.Error, e, "Error loading credentials");
      wrappedKey = null;
    }

    loadPermissions();
    loadProperties();
  }

  /**
   * Each step must succeed before the next one starts. The first failure throws with that step's
   * message and the AuthFlow's last error as its cause, and AuthManager is told only after all
   * four steps pass.
   */
  private void fetchServerData() throws AuthenticationOperationException {
    EncryptionKeyFetch getKey = new EncryptionKeyFetch(this);
    if (!authFlow.execute(getKey)) {
      throw AuthenticationOperationException.withMessage("Failed to get encryption key", authFlow.getLastError());
    }

    PermissionsFetch getPermissions = new PermissionsFetch(this);
    if (!authFlow.execute(getPermissions)) {
      throw AuthenticationOperationException.withMessage("Failed to get permissions", authFlow.getLastError());
    }

    PropertiesFetch getProps = new PropertiesFetch(this);
    if (!authFlow.execute(getProps)) {
      throw AuthenticationOperationException.withMessage("Failed to get properties", authFlow.getLastError());
    }

    PasswordExpiryFetch getExpiry = new PasswordExpiryFetch(this);
    if (!authFlow.execute(getExpiry)) {
      throw AuthenticationOperationException.withMessage("Failed to get expiry date", authFlow.getLastError());
    }

    AuthManager.getInstance().onUserDataFetched();
  }

  /**
   * Must run after fetchServerData, because it encrypts the fetched encryptionKey with the account
   * password before writing all the cached entries.
   */
  private void saveCredentials() throws AuthenticationOperationException {
    String encryptedKey;

    try {
      // The algorithm comes from the hashAlgorithm entry and defaults to SHA-1 when that is empty,
      // the same choice derivePasswordKey and changePassword make.
      encryptedKey = KeyCrypto.encryptWithPassword(StringUtils.isEmpty(accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm")) ? "SHA-1" : accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm"), accountManager.getPassword(account), encryptionKey);
    } catch (GeneralSecurityException e) {
      throw new AuthenticationOperationException(e, "Couldn't get encrypted key");
    }

    accountManager.setUserData(account, "qualifiedUserName", getQualifiedUserName().toString());
    accountManager.setUserData(account, "displayName", getDisplayName());
    accountManager.setUserData(account, "com.renvaro.UserCredentials.encryptedDataKey", encryptedKey);

    try {
      savePermissions();
      saveProperties();
    } catch (JSONException e) {
      throw new AuthenticationOperationException(e, "Couldn't persist JSON content");
    }
  }

  public String getAccountName() {
    return account.name;
  }

  public String getAuthToken() {
    String authToken = null;
    try {
      Logger.log(LOG_TAG, LogLevel.Trace, "Call to blockingGetAuthToken");
      // Blocks until the authenticator answers; with notifyAuthFailure set to true, a failed
      // authentication posts a notification, and any exception here is printed and null is
      // returned.
      authToken = accountManager.blockingGetAuthToken(account, account.type, true);
      Logger.log(LOG_TAG, LogLevel.Trace, "Completed call to blockingGetAuthToken");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return authToken;
  }

  protected Account getAccount() {
    return account;
  }

  public String getDisplayName() {
    return displayName;
  }

  public QualifiedUserName getQualifiedUserName() {
    return qualifiedUserName;
  }

  public boolean hasEncryptionKey() {
    return encryptionKey != null;
  }

  public boolean hasPermission(Permission permission) {
    boolean hasPermission = permissions.contains(permission);
    // Example: for Access on Form-Orders, when that exact permission is not held but FORM_ACCESS
    // is, this returns true; View on Form-Orders skips this step because the action must be
    // exactly Access.
    if (!hasPermission && "Access".equals(permission.getAction()) && permission.getResource().startsWith("Form-")) {
      // Form access may also be granted by the generic form access permission
      hasPermission = permissions.contains(WellKnownPermissions.FORM_ACCESS);
    }
    
    // Skipped when GENERIC_ACCESS itself is requested, since the first contains check has already
    // answered that.
    if (!hasPermission && !permission.equals(WellKnownPermissions.GENERIC_ACCESS)) {
      // Access to anything is conferred by the generic access permission
      hasPermission = permissions.contains(WellKnownPermissions.GENERIC_ACCESS);
    }
    
    return hasPermission;
  }

  public Cipher createDecryptCipher() throws EncryptionUnavailableException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    // A null key means neither cached unwrapping nor a server fetch has produced one, so the
    // caller gets EncryptionUnavailableException instead of a cipher.
    if (encryptionKey == null) {
      throw new EncryptionUnavailableException("Data decryption is not available");
    }
    return KeyCrypto.createCipher(encryptionKey, Cipher.DECRYPT_MODE);
  }

  public Cipher createEncryptCipher() throws EncryptionUnavailableException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    if (encryptionKey == null) {
      throw new EncryptionUnavailableException("Data encryption is not available");
    }
    return KeyCrypto.createCipher(encryptionKey, Cipher.ENCRYPT_MODE);
  }

  public UserProperties getProperties() {
    return properties;
  }

  private void wrapEncryptionKey() throws GeneralSecurityException {
    if (passwordKey == null) {
      passwordKey = derivePasswordKey();
    }

    // Only the field is updated here; the encryptedDataKey entry is written by other methods.
    wrappedKey = KeyCrypto.wrapKey(passwordKey, encryptionKey);
  }

  private void unwrapEncryptionKey() throws GeneralSecurityException {
    if (passwordKey == null) {
      passwordKey = derivePasswordKey();
      // A null derived key leaves encryptionKey as it was and skips unwrapping.
      if (passwordKey == null) {
        return;
      }
    }

    if (wrappedKey != null) {
      // A decryption failure, such as BadPaddingException, reaches the caller as a
      // GeneralSecurityException.
      Cipher cipher = KeyCrypto.createCipher(passwordKey, Cipher.DECRYPT_MODE);
      encryptionKey = cipher.doFinal(wrappedKey);
    }
  }

  private byte[] derivePasswordKey() throws GeneralSecurityException {
    return KeyCrypto.deriveKey(StringUtils.isEmpty(accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm")) ? "SHA-1" : accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm"), accountManager.getPassword(account));
  }

  private IdentityClient createIdentityClient() throws AuthenticationOperationException {
    try {
      URL authUrl = new URL(ServiceDirectory.Instance.getServiceUrl("Identity"));

      // A new client is built on each call with a token from getAuthToken, so every fetch first
      // blocks on the account manager; any error, including a malformed URL, becomes
      // AuthenticationOperationException.
      return new IdentityClient(authUrl, CrashReportSettings.getClientId(), getAccountName(), getAuthToken());
    } catch (Exception e) {
      throw new AuthenticationOperationException(e, "Failed to obtain Identity Service client");
    }
  }


  public void refreshUserProperties() {

    // peekAuthToken only reads the cached token without asking the authenticator, so this fails
    // fast before any login has stored one.
    if (accountManager.peekAuthToken(account, account.type) == null) {
      throw new IllegalStateException("Cannot refresh user properties until authentication has taken place");
    }

    PropertiesFetch getProps = new PropertiesFetch(this);
    // The profile is saved only when the fetch succeeds, and this method reports no failure.
    if (authFlow.execute(getProps)) {
      saveUserProfile();
    }
  }

  public void fetchUserProperties() throws AuthenticationOperationException {
    Logger.log(LOG_TAG, LogLevel.Trace, "Getting user properties");

    List<UserProperty> props;

    try {
      props = createIdentityClient().getUserProfile(getAccountName());
    } catch (Exception e) {
      throw new AuthenticationOperationException(e);
    }

    // Each fetched property is set into the existing object; nothing here clears earlier entries,
    // and listeners and the location service are updated even when props is null.
    if (props != null) {
      for (UserProperty prop : props) {
        properties.setProperty(prop);
      }
    }

    notifyPropertiesChanged();

    updateLocationService();
  }

  public void fetchEncryptionKey() throws AuthenticationOperationException {
    Logger.log(LOG_TAG, LogLevel.Trace, "Getting encryption key");

    byte[] key;

    try {
      key = createIdentityClient().getEncryptionKey();
    } catch (Exception e) {
      throw new AuthenticationOperationException(e);
    }

    // A new or changed key is re-encrypted under the account password with the same algorithm
    // rule, and wrappedKey is cleared because it belonged to the old key; a save failure is only
    // logged.
    if (encryptionKey == null || !Arrays.equals(encryptionKey, key)) {
      encryptionKey = key;

      String algorithm = StringUtils.isEmpty(accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm")) ? "SHA-1" : accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm");

      try {
        accountManager.setUserData(account, "com.renvaro.UserCredentials.encryptedDataKey", KeyCrypto.encryptWithPassword(algorithm, accountManager.getPassword(account), key));
      } catch (Exception e) {
        Logger.log(LOG_TAG, LogLevel.Warning, e, "Unable to save encryption key");
      }

      wrappedKey = null;
    }
  }

  public void fetchPermissions() throws AuthenticationOperationException {
    Logger.log(LOG_TAG, LogLevel.Trace, "Getting user permissions");

    List<Permission> newPermissions = null;

    try {
      newPermissions = createIdentityClient().getPermissions(getAccountName());
    } catch (Exception e) {
      throw new AuthenticationOperationException(e);
    }

    // A null answer keeps the previous list; otherwise the reference is swapped and listeners get
    // the new list on this thread.
    if (newPermissions != null) {
      permissions = newPermissions;
      if (permissionsNotifier != null) {
        permissionsNotifier.dispatch(new ValueEvent<>(new Object(), newPermissions));
      }
    }
  }

  private void saveUserProfile() {
    Logger.log(LOG_TAG, LogLevel.Trace, "Saving user profile");

    try {
      // wrapEncryptionKey runs first, so a GeneralSecurityException there also skips saving
      // properties and permissions.
      wrapEncryptionKey();
      saveProperties();
      savePermissions();
    } catch (JSONException e) {
      Logger.log(LOG_TAG, e, "Unable to save user profile");
    } catch (GeneralSecurityException e) {
      Logger.log(LOG_TAG, e, "Unable to save user profile");
    }
  }

  private void saveProperties() {
    JSONArray props = properties.toJson();

    accountManager.setUserData(account, "com.renvaro.UserCredentials.properties", props.toString());
  }

  private void loadProperties() {
    String json = accountManager.getUserData(account, "com.renvaro.UserCredentials.properties");


    if (!StringUtils.isEmpty(json)) {
      try {
        parseProperties(json);
      } catch (Exception ex) {
        // Any parse failure discards the cache: properties are reset and the stored entry is
        // blanked, so the next load starts empty.
        Logger.log(LOG_TAG, ex);

        properties = new UserProperties();
        accountManager.setUserData(account, "com.renvaro.UserCredentials.properties", "");
      }
    }
    
    // Runs even when no JSON is cached, so listeners and the location service see the current,
    // possibly empty, properties.
    notifyPropertiesChanged();
    updateLocationService();
  }

  private void parseProperties(String json) throws IOException {
    JSONArray props = AndroidContext.getObjectMapper().readValue(json, JSONArray.class);

    // Replaces the whole properties object instead of merging into it; listeners are notified here
    // and again by loadProperties.
    properties = new UserProperties();
    properties.loadProperties(props);

    notifyPropertiesChanged();
  }

  private void notifyPropertiesChanged() {
    profileNotifier.dispatch(new ValueEvent<>(new Object(), properties));
  }
  
  private void savePermissions() throws JSONException {
    // Only action and resource are written, the same two fields parsePermission reads back.
    JSONArray perms = new JSONArray();

    for (Permission p : permissions) {
      JSONObject perm = new JSONObject();

      perm.put("action", p.getAction());
      perm.put("resource", p.getResource());

      perms.put(perm);
    }

    accountManager.setUserData(account, "com.renvaro.UserCredentials.permissions", perms.toString());
  }

  private void loadPermissions() {
    String json = accountManager.getUserData(account, "com.renvaro.UserCredentials.permissions");
   
    if (!StringUtils.isEmpty(json)) {

      try {
        parsePermissions(json);
      } catch (Exception ex) {
        Logger.log(LOG_TAG, ex);

        // A corrupt entry empties the in-memory list and blanks the stored value.
        permissions.clear();
        accountManager.setUserData(account, "com.renvaro.UserCredentials.permissions", "");
      }
    }
  }

  private void parsePermissions(String json) throws IOException, JSONException {
    JSONArray perms = AndroidContext.getObjectMapper().readValue(json, JSONArray.class);

    for (int i = 0; i < perms.length(); i++) {
      // Appends to the current list instead of replacing it, so entries parsed before a failure
      // stay until the catch in loadPermissions clears them.
      permissions.add(parsePermission(perms.getJSONObject(i)));
    }    
  }

  private Permission parsePermission(JSONObject obj) throws JSONException {
    Permission p = new Permission();

    // getString throws JSONException when a field is missing, and loadPermissions treats that like
    // any other parse failure.
    p.setAction(obj.getString("action"));
    p.setResource(obj.getString("resource"));

    return p;
  }

  public void updateLocationService(){
    // The service runs only when the GPSEnabled pair exists, is present and is enabled; any other
    // state stops it.
    if(properties.getPropertyPair("GPSEnabled") != null && properties.getPropertyPair("GPSEnabled").isPresent() && properties.getPropertyPair("GPSEnabled").isEnabled()){
      // Start / update service
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // New Android, start as a foreground service
        AndroidContext.getContext().startForegroundService(new Intent(AndroidContext.getContext(), LocationTrackerService.class)
              .putExtra("GPSPollFrequency", properties.getProperty("GPSPollFrequency"))
              .putExtra("GPSBatchSize", properties.getProperty("GPSBatchSize")));
      } else{
        // Old Android, start as a normal service
        AndroidContext.getContext().startService(new Intent(AndroidContext.getContext(), LocationTrackerService.class)
              .putExtra("GPSPollFrequency", properties.getProperty("GPSPollFrequency"))
              .putExtra("GPSBatchSize", properties.getProperty("GPSBatchSize")));
      }
      
      // The same poll frequency and batch size also go out in an UPDATE_ATTRIBUTES broadcast, in
      // addition to the extras on the start intent.
      AndroidContext.getContext().sendBroadcast(new Intent(LocationTrackerService.UPDATE_ATTRIBUTES)
            .putExtra("GPSPollFrequency", properties.getProperty("GPSPollFrequency"))
            .putExtra("GPSBatchSize", properties.getProperty("GPSBatchSize")));
    } else {
      // Stop service
      AndroidContext.getContext().stopService(new Intent(AndroidContext.getContext(), LocationTrackerService.class));
    }    
  }

  public void changePassword(String newPassword) throws GeneralSecurityException {
    // The password is stored before passwordKey is re-derived because derivePasswordKey reads it
    // from the account; a derivation failure is thrown after the new password is already saved.
    accountManager.setPassword(account, newPassword);
    passwordKey = derivePasswordKey();

    // If we already have an encryption key then encrypt it with the new password
    if (this.encryptionKey != null) {
      try {
        String algorithm = StringUtils.isEmpty(accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm")) ? "SHA-1" : accountManager.getUserData(account, "com.renvaro.UserCredentials.hashAlgorithm");
        accountManager.setUserData(account, "com.renvaro.UserCredentials.encryptedDataKey", KeyCrypto.encryptWithPassword(algorithm, newPassword, this.encryptionKey));
      } catch (Exception e) {
        Logger.log(LOG_TAG, LogLevel.Warning, e, "Unable to save the encryption key");
      }

      // The in-memory wrapped form was made with the old password key, so it is dropped.
      wrappedKey = null;
    }
  }

  public void updateAuthToken(String authToken) {
    String authTokenType = AuthManager.getInstance().getAuthConfiguration().getAccountType();

    if (authToken != null) {
      accountManager.setAuthToken(this.account, authTokenType, authToken);
    } else {
      // A null token invalidates the current one; getAuthToken blocks and may return null, so this
      // call can itself wait on the authenticator.
      accountManager.invalidateAuthToken(authTokenType, this.getAuthToken());
    }
  }

  public AuthStatus getStatus() {
    return status;
  }

  public void fetchPasswordExpiry() throws AuthenticationOperationException {
    Logger.log(LOG_TAG, LogLevel.Trace, "Getting user password expiry date");
    DateTime expiry;
    try {
      expiry = createIdentityClient().getPasswordExpiry(getAccountName());
    } catch (Exception e) {
      throw new AuthenticationOperationException(e);
    }
    // Assigned only after a successful fetch, so a failure leaves the previous expiry in place.
    passwordExpiry = expiry;
  }

  public static interface PermissionsCallback {
    void onPermissionsLoaded(List<Permission> permissions);
  }

  public static interface SessionCallback {
    void onAuthenticated(UserSession user);
    void onAuthenticationFailed(UserSession user);
  }
}
