package com.renvaro.business.auth.flow;

import com.renvaro.business.auth.UserSession;

/**
 * Fetches the date the user's password expires into the session.
 */
public class PasswordExpiryFetch implements AuthStep {
    private final UserSession session;

    public PasswordExpiryFetch(UserSession session) {
        this.session = session;
    }

    @Override
    public void perform() throws Exception {
        // Failures propagate, so AuthFlow records them as this step's error.
        session.fetchPasswordExpiry();
    }
}
