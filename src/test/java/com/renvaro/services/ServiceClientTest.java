package com.renvaro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** The wire that every service client shares, found through the service directory. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

    private StandIn standIn;

    @Before
    public void start() throws Exception {
        standIn = StandIn.start();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void signsInAndThrowsFaultsWithTheirCode() throws Exception {
        URL url = new URL(ServiceDirectory.Instance.getServiceUrl("Identity"));
        IdentityClient anonymous = new IdentityClient(url, CrashReportSettings.getInstance(), "bob", null);
        try {
            anonymous.authenticate("bob", "wrong");
            fail();
        } catch (ServiceFaultException e) {
            assertEquals(54004, e.getFault().getCode());
        }
        String token = anonymous.authenticate("bob", "Depot2024");
        assertEquals("Bob Carter", new IdentityClient(url, CrashReportSettings.getInstance(), "bob", token).getUserInfo("bob").getDisplayName());
    }

    @Test(expected = ServiceUnavailableException.class)
    public void anUnreachableServiceIsUnavailable() throws Exception {
        URL url = new URL(ServiceDirectory.Instance.getServiceUrl("Identity"));
        standIn.stop();
        new IdentityClient(url, CrashReportSettings.getInstance(), "bob", null).authenticate("bob", "Depot2024");
    }
}
