package com.renvaro.business.auth.flow;

import com.renvaro.business.auth.UserSession;

/**
 * Fetches the user's profile properties into the session.
 */
public class PropertiesFetch implements AuthStep {
    private final UserSession session;

    public PropertiesFetch(UserSession session) {
        this.session = session;
    }

    @Override
    public void perform() throws Exception {
        // Failures propagate, so AuthFlow records them as this step's error.
        session.fetchUserProperties();
    }
}
