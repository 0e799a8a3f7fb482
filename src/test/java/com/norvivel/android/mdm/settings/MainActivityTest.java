/*
 * Robolectric tests of MainActivity covering three areas. Managed configuration enables or
 * disables its buttons, both when the activity is created and again after a restrictions-changed
 * broadcast. Clicks toggle Wi-Fi, the torch and auto-rotation, or open location settings,
 * brightness, the device list and pairing, passing along the bonded devices. A refused Bluetooth
 * permission or Wi-Fi state access shows a "NO_PERMISSION" toast. Each test builds a fresh
 * activity with setup(), so any shadow state it should read must be prepared before that call.
 */
package com.norvivel.android.mdm.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.mdm.kiosk.ViewIds;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * System services taken from this application are the Robolectric shadows that the activity
     * also reaches, which is how the tests prepare and inspect device state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes alternating keys and values, so ("a","true","b","false") stores a=true and b=false. An
     * odd count throws at keysAndValues[i + 1].
     */
    private void restrict(String... keysAndValues) {
        Bundle restrictions = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            restrictions.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call replaces the whole restrictions bundle, so keys from an earlier call are gone
        // rather than kept.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
    }

    /**
     * Throws NullPointerException if the layout has no view with that id.
     */
    private static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void managedConfigurationDisablesButtonsAndFollowsChanges() {
        // Restrictions are set before the activity is built, so they are present when it first
        // reads them.
        restrict("disableWifiButton", "true", "disableRotateButton", "true", "disableGpsButton", "false");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(enabled(activity, ViewIds.wifiButton));
        assertFalse(enabled(activity, ViewIds.rotateButton));
        assertTrue(enabled(activity, ViewIds.gpsButton));
        // Bluetooth and flashlight have no restriction key at this point and stay enabled.
        assertTrue(enabled(activity, ViewIds.bluetoothButton));
        assertTrue(enabled(activity, ViewIds.flashLightButton));

        // This bundle no longer holds the Wi-Fi, rotate or GPS keys from the first one.
        restrict("disableWifiButton", "false", "disableBluetoothButton", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The broadcast is only queued on the main looper. Idling runs the receiver; without it,
        // the assertions below would still see the old state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabled(activity, ViewIds.wifiButton));
        assertFalse(enabled(activity, ViewIds.bluetoothButton));
        // An empty value leaves the button as it was.
        assertFalse(enabled(activity, ViewIds.rotateButton));
    }

    @Test
    public void buttonsSwitchSettingsAndOpenScreens() throws Exception {
        // Both permissions are granted before setup, unlike the third test, where setup ends in a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Registers camera "0"; getTorchMode below reads the torch state of that same id.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A single bonded headset, so both device intents below are expected to carry exactly that
        // one device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // Reads the starting state instead of assuming it, so the check holds whether Wi-Fi starts
        // on or off.
        boolean wifi = ApplicationContext.wifiManager.isWifiEnabled();
        activity.findViewById(ViewIds.wifiButton).performClick();
        assertEquals(!wifi, ApplicationContext.wifiManager.isWifiEnabled());

        activity.findViewById(ViewIds.flashLightButton).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // A second click turns the torch back off, proving the button toggles rather than only
        // switching on.
        activity.findViewById(ViewIds.flashLightButton).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // Starts rotation at 1 so the expected 0 after the click shows a toggle.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        activity.findViewById(ViewIds.rotateButton).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

        // getNextStartedActivity hands out started intents in order and removes each one, so each
        // click's intent is checked right after that click.
        activity.findViewById(ViewIds.gpsButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.getNextStartedActivity().getAction());
        activity.findViewById(ViewIds.brightnessButton).performClick();
        assertEquals(BrightnessActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(ViewIds.bluetoothButton).performClick();
        Intent devices = screen.getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals(List.of(headset), devices.getParcelableArrayListExtra("device.list"));
        // The pair screen receives the same bonded list as the device list screen.
        activity.findViewById(ViewIds.pairButton).performClick();
        Intent pair = screen.getNextStartedActivity();
        assertEquals(PairNewDeviceActivity.class.getName(), pair.getComponent().getClassName());
        assertEquals(List.of(headset), pair.getParcelableArrayListExtra("device.list"));
    }

    @Test
    public void refusedBluetoothPermissionShowsNoPermission() {
        // No Bluetooth permissions are granted here, so setup asks for both.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                request.requestedPermissions);
        // One denial among the two results is enough to produce the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("NO_PERMISSION", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so the next check cannot pass on it.
        ShadowToast.reset();
        // Removing Wi-Fi state access makes the Wi-Fi click reach the same refusal toast.
        shadowOf(ApplicationContext.wifiManager).setAccessWifiStatePermission(false);
        activity.findViewById(ViewIds.wifiButton).performClick();
        assertEquals("NO_PERMISSION", ShadowToast.getTextOfLatestToast());
    }
}
