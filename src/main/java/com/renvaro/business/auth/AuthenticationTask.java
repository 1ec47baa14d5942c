/*
 * Runs a login on whatever thread executes it and passes the result to the subclass's
 * onAuthenticated. run blocks for the whole login, and a failed login still reaches
 * onAuthenticated as a LoginResult that carries the error.
 */
package com.renvaro.business.auth;

import android.content.Context;

import com.renvaro.business.LoginResult;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

public abstract class AuthenticationTask implements Runnable {
  private boolean useSyncGateway = false;
  private Context context;
  private String userName;
  private String  password;

  public AuthenticationTask(Context context, String userName, String  password) {
    this.context = context;
    this.userName = userName;
    this.password = password;
  }

  @Override
  public void run() {
    onAuthenticated(authenticate());
  }

  protected LoginResult authenticate() {
    LoginResult creds;
    try {
      creds = Login.login(context, userName, password, useSyncGateway);
    } catch (Throwable e) {
      Logger.log(LogLevel.Warning, e, String.format("Error authenticating user '%s'", userName));
      creds = new LoginResult(e);
    }

    return creds;
  }

  protected abstract void onAuthenticated(LoginResult userCreds);
}
