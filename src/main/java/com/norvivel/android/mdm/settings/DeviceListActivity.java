/*
 * Lists the Bluetooth devices passed in the launching intent under "device.list" and toggles
 * pairing for the device that is tapped. A bonded device is unbonded on a background thread, and
 * any other device gets a bond request. A receiver registered between onStart and onStop listens
 * for bond state changes, logs the previous and new state, and refreshes the list on the UI thread
 * so rows can show the new state. Taps do nothing beyond a log line when the BLUETOOTH_CONNECT
 * permission is not granted.
 */
package com.norvivel.android.mdm.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.mdm.kiosk.AppLogger;
import app.mdm.kiosk.LayoutIds;
import app.mdm.kiosk.ViewIds;

public class DeviceListActivity extends Activity {

    /**
     * Raw list of BluetoothDevice objects handed to the adapter. It is empty when the intent has
     * no extras, and null when extras exist without the "device.list" key.
     */
    private ArrayList devices;

    private DeviceListAdapter adapter;
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {

        private void refreshList() {
            // Leaves the device list unchanged and only asks the list view to rebind its rows.
            adapter.notifyDataSetChanged();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // Missing extras read as BluetoothDevice.ERROR, so the log still shows a
                // previous=>new pair.
                int state=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                AppLogger.info("7PKS-DLA", "action:" + action + " " + previousState + "=>" + state);
                // Adapter notifications must run on the main thread, so the refresh is posted
                // there.
                runOnUiThread( () -> refreshList() );
            }

        }
    };

    private void onBackClicked(View v) {
        runSafely( ()->{
            finish();
        });
    }


    @SuppressLint("MissingPermission")
    private void onDeviceClicked(int position) {
        // The position indexes this list directly, so the adapter must keep the same order as
        // devices.
        BluetoothDevice device = (BluetoothDevice) devices.get(position);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )
        {
            AppLogger.info("7PKS-DLA", "No valid permission");
            return;
        }
        // Tapping a bonded device unpairs it, and tapping any other device starts pairing, so each
        // tap toggles the bond.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            AppLogger.info("7PKS-DLA", "Unpair device");
            unpairInBackground(device);
        }
        else {
            AppLogger.info("7PKS-DLA", "Pairing device");
            pairDevice(device);
        }
    }

    /**
     * removeBond is not public BluetoothDevice API, so it is looked up and invoked by reflection.
     * Any failure, including a missing method, is only logged.
     */
    private static void removeBond(BluetoothDevice device) {
        try {
            java.lang.reflect.Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Throwable e) {
            AppLogger.error("7PKS-DLA", e.getMessage());
        }
    }


    @SuppressLint("MissingPermission")
    private void pairDevice(BluetoothDevice device) {
        try {
            // Checks the permission again; without it the method returns without bonding.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )
            {
                return;
            }
            // createBond only starts pairing. The outcome arrives later as a bond state broadcast
            // handled by bondReceiver.
            device.createBond();
        } catch (Throwable t) {
            // A failure while logging is swallowed too, so no error leaves this method.
            try {
                AppLogger.error("7PKS-DLA", t.getMessage());
            }
            catch (Throwable t2) {

            }
        }
    }


    /**
     * Turns any throwable from the action into a short toast instead of a crash.
     */
    private void runSafely(Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("MissingPermission")
    private void unpairInBackground(BluetoothDevice device) {
        try {
            // Unbonding runs off the UI thread. Its completion is seen only through bondReceiver,
            // not here.
            new Thread( ()-> {
                removeBond(device);
            } ).start();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityDeviceList);

        // The list comes from the launching intent; there is no discovery scan in this activity.
        devices = (getIntent().getExtras() == null)
                ? new ArrayList()
                : getIntent().getExtras().getParcelableArrayList("device.list");


        ListView listView = findViewById(ViewIds.deviceListView);
        ImageButton closeButton = findViewById(ViewIds.closeButton);

        closeButton.setOnClickListener( (v)-> {
            onBackClicked(v);
        });

        adapter=new DeviceListAdapter(this);
        adapter.setDevices(devices);
        adapter.setItemClickListener( (position)-> {
            onDeviceClicked(position);
        } );
        listView.setAdapter(adapter);

    }

    protected void onStart() {
        super.onStart();

        // From Android 13 the export flag is passed explicitly. RECEIVER_EXPORTED lets bond
        // broadcasts from the Bluetooth stack reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    protected void onStop() {
        super.onStop();
        // Balances the registration in onStart. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(this.bondReceiver);
    }
}
