package com.welnorex.unplugalarm;

import android.app.admin.DeviceAdminReceiver;

/**
 * Broadcast receiver representing the admin component.
 */

public class MyAdminReceiver extends DeviceAdminReceiver {
}
