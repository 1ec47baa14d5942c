package com.renvaro.services.identity;

/**
 * Who a user is: the name they sign in with, their qualified name and their display name.
 */
public class UserInfo {

    private final String userName;
    private final String qualifiedUserName;
    private final String displayName;

    /**
     * The fields are final and unchecked, so any of them may be null and never changes after
     * construction.
     */
    public UserInfo(String userName, String qualifiedUserName, String displayName) {
        this.userName = userName;
        this.qualifiedUserName = qualifiedUserName;
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getQualifiedUserName() {
        return qualifiedUserName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
