package com.renvaro.business.auth;

import com.renvaro.common.ValueEvent;

/**
 * Hears whether a login is in progress (true) or not (false) after each login starts or ends.
 */
public interface LoginStateListener {

    /**
     * The Boolean inside the event is the new in-progress state.
     */
    void onLoginStateChanged(ValueEvent<Boolean> inProgress);
}
