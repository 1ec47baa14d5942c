package com.renvaro.services.identity;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Identity service: sign-in, and the user's details, profile, permissions,
 * encryption key and password.
 */
public class IdentityClient extends ServiceClient {

    public IdentityClient(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        // The client id is the app's, from CrashReportSettings.
        this(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    public IdentityClient(URL serviceUrl, String clientId, String userName, String secret) {
        super(serviceUrl, clientId, userName, secret);
    }

    /** Checks the password and gives a security token for the user. */
    public String authenticate(String userName, String password) {
        // The user name and password go in the body; the client's own credentials still go in the
        // headers.
        return (String) call("authenticate", args("userName", userName, "password", password));
    }

    /** Like authenticate: a security token derived from the user's password. */
    public String deriveToken(String userName, String password) {
        return (String) call("deriveToken", args("userName", userName, "password", password));
    }

    public UserInfo getUserInfo(String userName) {
        JSONObject o = (JSONObject) call("getUserInfo", args("userName", userName));
        return new UserInfo(text(o, "userName"), text(o, "qualifiedUserName"), text(o, "displayName"));
    }

    public List<UserProperty> getUserProfile(String userName) {
        // Null where the service gives no profile. Otherwise there is one property per object,
        // with a null name or value where missing.
        List<JSONObject> objects = objects(call("getUserProfile", args("userName", userName)));
        if (objects == null) {
            return null;
        }
        List<UserProperty> properties = new ArrayList<>();
        for (JSONObject o : objects) {
            UserProperty p = new UserProperty();
            p.setName(text(o, "name"));
            p.setValue(text(o, "value"));
            properties.add(p);
        }
        return properties;
    }

    public List<Permission> getPermissions(String userName) {
        List<JSONObject> objects = objects(call("getPermissions", args("userName", userName)));
        if (objects == null) {
            return null;
        }
        List<Permission> permissions = new ArrayList<>();
        for (JSONObject o : objects) {
            // A missing action or resource is null.
            permissions.add(new Permission(text(o, "action"), text(o, "resource")));
        }
        return permissions;
    }

    /** The key the user's data is encrypted with on the device. */
    public byte[] getEncryptionKey() {
        // With no args the body is {}, so the headers alone name the user. A null result gives a
        // null key.
        return bytes(call("getEncryptionKey", null));
    }

    public DateTime getPasswordExpiry(String userName) {
        String expiry = (String) call("getPasswordExpiry", args("userName", userName));
        // The text is parsed as ISO 8601. Null where the service gives no expiry.
        return expiry == null ? null : DateTime.parse(expiry);
    }

    /** Fault 54021, with the rule in its message, where the new password breaks the password rule. */
    public void changePassword(String userName, String oldPassword, String newPassword) {
        // Any result is ignored; a rejection comes back as ServiceFaultException.
        call("changePassword", args("userName", userName, "oldPassword", oldPassword, "newPassword", newPassword));
    }
}
