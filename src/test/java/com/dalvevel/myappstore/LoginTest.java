package com.dalvevel.myappstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    @Test
    public void listedPinOpensThatResellersStore() throws Exception {
        PinActivity activity = launch();
        enterPin(activity, " 5678 ");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Luigi", next.getStringExtra("reseller"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongOrEmptyPinStays() throws Exception {
        PinActivity activity = launch();
        for (String pin : new String[] {"0000", ""}) {
            enterPin(activity, pin);
            assertEquals("PIN Errato", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverDownShowsConnectionError() throws Exception {
        String standIn = System.getProperty("store.base.url");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("store.base.url", "http://127.0.0.1:" + closed.getLocalPort() + "/store/");
        }
        try {
            Robolectric.buildActivity(PinActivity.class).setup();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore di connessione: "));
        } finally {
            System.setProperty("store.base.url", standIn);
        }
    }
}
