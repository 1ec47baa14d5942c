/*
 * Looks up and adds the app's accounts in the AccountManager, limited to the one account type
 * given at construction; both lookups walk every account of that type and return the first match
 * or null.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.renvaro.common.QualifiedUserName;

/**
 * The app's accounts in Android's AccountManager. An account is named by the user's login name
 * and carries the qualified name in its user data.
 */
public class AccountStore {
    private final AccountManager accountManager;
    private final String accountType;

    public AccountStore(AccountManager accountManager, String accountType) {
        this.accountManager = accountManager;
        this.accountType = accountType;
    }

    public Account findAccount(QualifiedUserName qualifiedUserName) {
        for (Account account : accountManager.getAccountsByType(accountType)) {
            // Compares the qualified name's string form against the stored user data, so an
            // account without that data never matches rather than failing.
            if (qualifiedUserName.toString().equals(accountManager.getUserData(account, "qualifiedUserName"))) {
                return account;
            }
        }
        return null;
    }

    public Account findAccount(String accountName) {
        for (Account account : accountManager.getAccountsByType(accountType)) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }

    public Account createAccount(String userName, QualifiedUserName qualifiedUserName, String password) {
        Account account = new Account(userName, accountType);
        Bundle userData = new Bundle();
        // This key is the one findAccount(QualifiedUserName) reads back, so both places must use
        // the same name.
        userData.putString("qualifiedUserName", qualifiedUserName.toString());
        accountManager.addAccountExplicitly(account, password, userData);
        return account;
    }
}
