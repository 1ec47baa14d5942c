/*
 * Drives the ConnectionManager singleton through Robolectric's shadow of the system
 * ConnectivityManager: it removes the active network, refreshes twice, puts the network back and
 * refreshes once more. A listener records the state of each connectivity event, and the test
 * expects exactly one Offline and one Online event and a final state of Online.
 */
package com.renvaro.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    @Test
    public void refreshFollowsTheDeviceNetworkAndTellsListenersOfEachChange() {
        ConnectivityManager device = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same default network can be put back later.
        NetworkInfo network = device.getActiveNetworkInfo();
        ConnectionManager manager = ConnectionManager.getInstance();
        // Starting from the disrupted state, the first refresh with no network must still yield an
        // Offline event, as the expected list shows.
        manager.setDisrupted();
        List<ConnectionState> seen = new ArrayList<>();
        manager.addListener(new ConnectionManager.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(ConnectionManager.ConnectivityEvent event) {
                seen.add(event.getState());
            }

            @Override
            public void onEventReceived(ConnectionManager.StatusEvent event) {
            }
        });

        shadowOf(device).setActiveNetworkInfo(null);
        manager.refreshState();
        // A second refresh with the network still gone must report nothing, which is why Offline
        // appears only once in the expected list.
        manager.refreshState();
        shadowOf(device).setActiveNetworkInfo(network);
        manager.refreshState();

        assertEquals(Arrays.asList(ConnectionState.Offline, ConnectionState.Online), seen);
        assertEquals(ConnectionState.Online, manager.getState());
    }
}
