package com.renvaro.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.common.ListenerDispatcher;
import com.renvaro.logging.Logger;
import com.renvaro.services.clientmanagement.ClientCheckResponse;
import com.renvaro.services.logging.LogLevel;

import java.util.EventObject;

/**
 * Keeps the state of the connection to the back end, as the device's network, the notification
 * poll and the sign-in report it, and tells its listeners when it changes.
 */
public final class ConnectionManager {

    /**
     * Told of each change of the connection state and of each sign-in or client check failure.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(ConnectivityEvent event);

        void onEventReceived(StatusEvent event);
    }

    public static class ConnectivityEvent extends EventObject {
        private final ConnectionState state;

        ConnectivityEvent(Object source, ConnectionState state) {
            super(source);
            this.state = state;
        }

        public ConnectionState getState() {
            return state;
        }
    }

    /**
     * A failed sign-in.
     */
    public static class StatusEvent extends EventObject {
        StatusEvent(Object source) {
            super(source);
        }
    }

    private static ConnectionManager instance;

    private volatile ConnectionState state = ConnectionState.Offline;

    /**
     * One dispatcher carries both kinds of event. A StatusEvent goes to onEventReceived; anything
     * else is taken as a ConnectivityEvent.
     */
    private final ListenerDispatcher<ConnectivityListener, EventObject> listeners = new ListenerDispatcher<ConnectivityListener, EventObject>() {
        @Override
        protected void dispatch(ConnectivityListener listener, EventObject event) {
            if (event instanceof StatusEvent) {
                listener.onEventReceived((StatusEvent) event);
            } else {
                listener.onConnectivityChanged((ConnectivityEvent) event);
            }
        }
    };

    /**
     * The first getInstance() must come after the Application has set the context in
     * AndroidContext.
     */
    private ConnectionManager() {
        // Follows the device's network, so that a state below Online ends when it comes back
        getConnectivityManager().registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                setState(ConnectionState.Online);
            }

            @Override
            public void onLost(Network network) {
                setState(ConnectionState.Offline);
            }
        });
        // Sets the starting state right away, before the callback reports anything.
        refreshState();
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Reads the device's network again: Online when it has a connected network, else Offline.
     */
    public void refreshState() {
        NetworkInfo network = getConnectivityManager().getActiveNetworkInfo();
        // The device's network alone never gives Disrupted.
        setState(network != null && network.isConnected() ? ConnectionState.Online : ConnectionState.Offline);
    }

    /** A reply came from the back end. */
    public void setConnected() {
        // A reply from the back end ends Disrupted.
        setState(ConnectionState.Online);
    }

    /** A call to the back end failed or timed out early. */
    public void setDisrupted() {
        setState(ConnectionState.Disrupted);
    }

    /**
     * Listeners hear a StatusEvent; the connection state stays as it is.
     */
    public void reportAuthenticationFailure() {
        Logger.log(LogLevel.Warning, "Authentication failed");
        listeners.dispatch(new StatusEvent(this));
    }

    /** The server no longer supports this client, so signing in fails until the app is updated. */
    public void reportClientCheckFailure(ClientCheckResponse response) {
        Logger.log(LogLevel.Warning, "Client check failed: " + response.getMessage());
        listeners.dispatch(new StatusEvent(this));
    }

    public void addListener(ConnectivityListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.removeListener(listener);
    }

    private void setState(ConnectionState newState) {
        // The swap is atomic, so two concurrent changes each compare with the state they replaced.
        // Listeners are told outside the lock.
        ConnectionState oldState;
        synchronized (this) {
            oldState = state;
            state = newState;
        }
        // Setting the same state again logs nothing and tells no one.
        if (oldState != newState) {
            Logger.log(LogLevel.Trace, String.format("Connection state changed from %1$s to %2$s", oldState, newState));
            listeners.dispatch(new ConnectivityEvent(this, newState));
        }
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AndroidContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
