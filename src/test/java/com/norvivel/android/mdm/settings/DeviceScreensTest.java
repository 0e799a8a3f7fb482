/*
 * Drives the brightness, bonded-device and pair-new-device screens the way a user reaches them:
 * open() sets the adapter's bonded devices, clicks the main screen's button and builds the screen
 * from the intent MainActivity started. Broadcasts go through send(), which idles the main looper
 * so bond changes and discovery events reach the screens' receivers before the asserts. Both
 * Bluetooth permissions are granted before each test, so MainActivity requests none and clicks
 * avoid the no-permission path unless a test denies one.
 */
package com.norvivel.android.mdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.content.RestrictionsManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.mdm.kiosk.ViewIds;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow adapter; its bonded set and discovery state are the ones the screens
     * see.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        // The shadow then sets the name and bond state, and setCreatedBond(true) makes createBond
        // report success.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /** Opens a screen the way the main screen's button does, with these devices bonded. */
    private <T extends Activity> ActivityController<T> open(int button, Class<T> screen, BluetoothDevice... bonded) {
        // LinkedHashSet keeps the argument order, so list rows follow it.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // Builds the screen from the exact intent MainActivity started, device.list extra
        // included.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static TextView row(ListView list, int position, int view) {
        // Asks the adapter for a fresh row view without a recycled one, so it reflects the current
        // state.
        return list.getAdapter().getView(position, null, list).findViewById(view);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unchecking the switch must hide the content and checking it must show it again; the close
     * button must finish the screen.
     */
    private static void switchHidesAndCloseFinishes(Activity screen, int switchId, int contentId) {
        CompoundButton toggle = screen.findViewById(switchId);
        toggle.setChecked(false);
        assertEquals(View.GONE, screen.findViewById(contentId).getVisibility());
        toggle.setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(contentId).getVisibility());
        screen.findViewById(ViewIds.closeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void brightnessBarWritesTheSettingAndSwitchHidesControls() {
        // The stored brightness of 100 must show up as the bar's starting progress.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        BrightnessActivity screen = open(ViewIds.brightnessButton, BrightnessActivity.class).get();
        SeekBar bar = screen.findViewById(ViewIds.brightnessSeekBar);
        assertEquals(100, bar.getProgress());
        // Moving the bar writes the new value and also puts brightness into manual mode.
        bar.setProgress(200);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        switchHidesAndCloseFinishes(screen, ViewIds.brightnessSwitch, ViewIds.contentLayout);
    }

    @Test
    public void brightnessIsClampedTo0Through255() {
        BrightnessActivity screen = open(ViewIds.brightnessButton, BrightnessActivity.class).get();
        SeekBar bar = screen.findViewById(ViewIds.brightnessSeekBar);
        // The bar is widened past the setting's range: 300 must be stored as 255 and, after the
        // minimum is lowered, -5 as 0.
        bar.setMax(400);
        bar.setProgress(300);
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        bar.setMin(-10);
        bar.setProgress(-5);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void pairedDevicesPairUnpairAndRedrawOnBondChanges() throws InterruptedException {
        BluetoothDevice speaker = device("00:00:00:00:00:01", "Speaker", BluetoothDevice.BOND_NONE);
        BluetoothDevice headset = device("00:00:00:00:00:02", "Headset", BluetoothDevice.BOND_BONDED);
        ActivityController<DeviceListActivity> controller =
                open(ViewIds.bluetoothButton, DeviceListActivity.class, speaker, headset);
        DeviceListActivity screen = controller.get();
        ListView list = screen.findViewById(ViewIds.deviceListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Speaker", row(list, 0, ViewIds.deviceName).getText().toString());
        assertEquals("00:00:00:00:00:01", row(list, 0, ViewIds.deviceAddress).getText().toString());
        // Row 0 is unbonded so it offers Pair; row 1 is bonded so it offers Unpair.
        assertEquals("Pair", row(list, 0, ViewIds.deviceAction).getText().toString());
        assertEquals("Unpair", row(list, 1, ViewIds.deviceAction).getText().toString());

        // Pairing shows up at once, while the unbonded state is polled for, up to 100 times 20 ms
        // apart.
        row(list, 0, ViewIds.deviceAction).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        row(list, 1, ViewIds.deviceAction).performClick();
        for (int i = 0; i < 100 && headset.getBondState() != BluetoothDevice.BOND_NONE; i++) {
            Thread.sleep(20);
        }
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());

        int[] redraws = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // One bond-state broadcast must redraw the list exactly once.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(1, redraws[0]);

        // With BLUETOOTH_CONNECT denied, a click on row 1, which now offers Pair, must leave the
        // headset unbonded.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        row(list, 1, ViewIds.deviceAction).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        screen.findViewById(ViewIds.closeButton).performClick();
        assertTrue(screen.isFinishing());
        // Once stopped, the screen no longer reacts, so a further broadcast must not redraw.
        controller.pause().stop();
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(1, redraws[0]);
    }

    @Test
    public void bondingDeviceDisablesTheOtherRows() {
        ListView list = open(ViewIds.bluetoothButton, DeviceListActivity.class,
                device("00:00:00:00:00:01", "A", BluetoothDevice.BOND_BONDING),
                device("00:00:00:00:00:02", "B", BluetoothDevice.BOND_NONE),
                device("00:00:00:00:00:03", "C", BluetoothDevice.BOND_BONDED))
                .get().findViewById(ViewIds.deviceListView);
        // A device in BOND_BONDING shows "Pairing..." and every row's action, its own included, is
        // disabled.
        assertEquals("Pairing...", row(list, 0, ViewIds.deviceAction).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertFalse(row(list, i, ViewIds.deviceAction).isEnabled());
        }
    }

    @Test
    public void pairNewDeviceScansListsFoundDevicesAndRefreshes() {
        ActivityController<PairNewDeviceActivity> controller = open(ViewIds.pairButton, PairNewDeviceActivity.class,
                device("00:00:00:00:00:01", "Speaker", BluetoothDevice.BOND_BONDED));
        PairNewDeviceActivity screen = controller.get();
        ListView list = screen.findViewById(ViewIds.deviceList);
        View progress = screen.findViewById(ViewIds.scanProgress);
        View refresh = screen.findViewById(ViewIds.refreshButton);
        // The screen starts with the one bonded device, and discovery is already running after
        // setup.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(adapter.isDiscovering());

        // A discovery start shows the progress view and hides refresh; a discovery finish does the
        // reverse.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:0A", "Watch", BluetoothDevice.BOND_NONE)));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Watch", row(list, 1, ViewIds.deviceName).getText().toString());
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // Refresh while scanning only shows a toast; after cancelDiscovery it starts a new scan.
        refresh.performClick();
        assertEquals("Scanning is in progress already!", ShadowToast.getTextOfLatestToast());
        adapter.cancelDiscovery();
        refresh.performClick();
        assertTrue(adapter.isDiscovering());

        switchHidesAndCloseFinishes(screen, ViewIds.bluetoothSwitch, ViewIds.deviceListLayout);
        // Stopping the screen must cancel discovery.
        controller.pause().stop();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void foundDevicesAreListedOnceByAddressAndOnlyWithAName() {
        PairNewDeviceActivity screen = open(ViewIds.pairButton, PairNewDeviceActivity.class,
                device("00:00:00:00:00:0A", "Speaker", BluetoothDevice.BOND_BONDED)).get();
        // A found device whose address is already listed is not added again, and one without a
        // name is skipped, so the count stays at 1.
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:0A", "Speaker", BluetoothDevice.BOND_NONE)));
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:0B", null, BluetoothDevice.BOND_NONE)));
        assertEquals(1, ((ListView) screen.findViewById(ViewIds.deviceList)).getAdapter().getCount());
    }

    @Test
    public void storedBluetoothRestrictionDisablesTheSwitch() {
        // Restrictions arrive as strings; "true" must reach the switch through the configuration
        // stored when the screen opens.
        Bundle restrictions = new Bundle();
        restrictions.putString("disableBluetoothButton", "true");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        PairNewDeviceActivity screen = open(ViewIds.pairButton, PairNewDeviceActivity.class).get();
        assertFalse(screen.findViewById(ViewIds.bluetoothSwitch).isEnabled());
    }
}
