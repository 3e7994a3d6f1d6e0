package com.welnorex.unplugalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Automatic opening.
@RunWith(RobolectricTestRunner.class)
public class OnPowerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterBootPowerConnectedOpensMainActivityWhenSavedOn() {
        Parametros.setParamAperturaAutomatica(app, true);

        send(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof OnPowerReceiver
                && r.getIntentFilter().hasAction(Intent.ACTION_POWER_CONNECTED)));
        send(Intent.ACTION_POWER_CONNECTED);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void powerConnectedOpensNothingWhenSavedOff() {
        Parametros.setParamAperturaAutomatica(app, false);

        send(Intent.ACTION_POWER_CONNECTED);

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
