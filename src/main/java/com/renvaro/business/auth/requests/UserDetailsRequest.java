/*
 * Runs one Identity user lookup as an AuthStep and holds the answer until it is read; there is no
 * answer before perform has run.
 */
package com.renvaro.business.auth.requests;

import com.renvaro.business.auth.flow.AuthStep;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.services.identity.UserInfo;

/**
 * Fetches the signed-in user's details (name, qualified name, display name) from Identity.
 */
public class UserDetailsRequest implements AuthStep {
    private final IdentityClient identity;
    private final String userName;
    /**
     * Null before any perform has returned; a perform that throws leaves it as it was.
     */
    private UserInfo userDetails;

    public UserDetailsRequest(IdentityClient identity, String userName) {
        this.identity = identity;
        this.userName = userName;
    }

    @Override
    public void perform() {
        userDetails = identity.getUserInfo(userName);
    }

    public UserInfo getUserDetails() {
        return userDetails;
    }
}
