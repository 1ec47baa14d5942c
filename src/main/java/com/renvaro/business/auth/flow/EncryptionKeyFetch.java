package com.renvaro.business.auth.flow;

import com.renvaro.business.auth.UserSession;

/**
 * Fetches the user's data encryption key into the session.
 */
public class EncryptionKeyFetch implements AuthStep {
    private final UserSession session;

    public EncryptionKeyFetch(UserSession session) {
        this.session = session;
    }

    @Override
    public void perform() throws Exception {
        // Failures propagate, so AuthFlow records them as this step's error.
        session.fetchEncryptionKey();
    }
}
