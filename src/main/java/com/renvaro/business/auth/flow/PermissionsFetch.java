/*
 * Wraps the session's permissions fetch as an AuthStep, so AuthFlow can run it and record any
 * exception it throws.
 */
package com.renvaro.business.auth.flow;

import com.renvaro.business.auth.UserSession;

/**
 * Fetches the user's permissions into the session.
 */
public class PermissionsFetch implements AuthStep {
    private final UserSession session;

    public PermissionsFetch(UserSession session) {
        this.session = session;
    }

    @Override
    public void perform() throws Exception {
        session.fetchPermissions();
    }
}
