/*
 * Lists the Bluetooth devices passed in the starting intent, scans for more, and pairs or unpairs
 * a device when its row action is tapped. onStart registers a receiver for discovery, found-device
 * and bond-state broadcasts and then starts discovery; onStop unregisters the receiver and cancels
 * discovery. The receiver appends newly found named devices to the same list the adapter reads and
 * redraws on each bond change, so row labels track pairing progress. A switch shows or hides the
 * list, and a stored JSON configuration can disable that switch.
 */
package com.norvivel.android.mdm.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

import app.mdm.kiosk.AppLogger;
import app.mdm.kiosk.LayoutIds;
import app.mdm.kiosk.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class PairNewDeviceActivity extends Activity {
    private DeviceListAdapter deviceAdapter;
    /**
     * Same list object as the adapter's, so devices appended by the receiver appear after
     * notifyDataSetChanged.
     */
    private ArrayList devices;
    private SwitchCompat bluetoothSwitch;
    private LinearLayout deviceListLayout;
    private ImageView refreshButton;

    /**
     * Registered only between onStart and onStop; every action it gets is logged.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        private void refreshDeviceList() {
            deviceAdapter.notifyDataSetChanged();
        }

        private void refreshBondState() {
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AppLogger.info("7PKS-DLA", "Action received:" + action);

            // Started and finished broadcasts swap the progress indicator and the refresh button,
            // so only one of them is visible at a time.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                PairNewDeviceActivity.this.findViewById(ViewIds.scanProgress).setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                PairNewDeviceActivity.this.findViewById(ViewIds.scanProgress).setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Reading the name needs BLUETOOTH_CONNECT; a device whose name comes back null is
                // left out of the list.
                if (device != null && ContextCompat.checkSelfPermission(ApplicationContext.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    String deviceName = device.getName();
                    if (deviceName != null) {
                        // Skip devices whose address is already listed
                        boolean found = false;
                        // Compares addresses without regard to case, so a repeated ACTION_FOUND
                        // for one device adds it only once.
                        for (BluetoothDevice known : (ArrayList<BluetoothDevice>) devices) {
                            if (device.getAddress().equalsIgnoreCase(known.getAddress())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            devices.add(device);
                            PairNewDeviceActivity.this.runOnUiThread(this::refreshDeviceList);
                        }
                    }
                }
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Both states are only logged; the redraw reads each device's bond state afresh.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                PairNewDeviceActivity.this.runOnUiThread(this::refreshBondState);
                AppLogger.info("7PKS-DLA", "action:" + action + " " + prevState + "=>" + state);
            }

        }
    };


    private static BluetoothAdapter getBluetoothAdapter(){

        // Callers run inside runSafely, so a failure here shows as a toast.
        return BluetoothAdapter.getDefaultAdapter();
    }


    private void onCloseClicked(View view ) {
        runSafely(this::finish);
    }
    private void onDeviceClicked(int position ) {
        BluetoothDevice device = (BluetoothDevice) this.devices.get(position);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){
            AppLogger.info("7PKS-DLA","No valid permission");
            return;
        }

        // A bonded device is unpaired on a background thread; a device in any other state,
        // including one still bonding, gets createBond.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
              AppLogger.info("7PKS-DLA","Unpair device");
              unpairInBackground(device);
        } else {
              AppLogger.info("7PKS-DLA","Pairing device");
              createBondDevice(device);
        }

    }
    /**
     * Only changes visibility; the Bluetooth radio itself is not switched.
     */
    private void onBluetoothToggled(ListView devicesListView, CompoundButton buttonView, boolean isChecked ) {
        if (isChecked) {
            deviceListLayout.setVisibility(View.VISIBLE);
            devicesListView.setVisibility(View.VISIBLE);
            return;
        }
        deviceListLayout.setVisibility(View.GONE);
        devicesListView.setVisibility(View.GONE);
    }
  private void startScan()
  {
    // The button comes back when ACTION_DISCOVERY_FINISHED arrives, since the receiver restores
    // it, or at once when discovery does not start.
    refreshButton.setVisibility(View.GONE);
    // If discovery is already running, scanning is true and the button stays hidden until the
    // finished broadcast. If startDiscovery returns false or throws, the finally block shows the
    // button again at once.
    boolean scanning = false;
    try {

       if(getBluetoothAdapter().isDiscovering()) {

            scanning = true;
            Toast.makeText(getApplicationContext(),"Scanning is in progress already!",Toast.LENGTH_SHORT).show();

        }else {

              scanning = getBluetoothAdapter().startDiscovery();

            }

    } finally {
        if (!scanning) {
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

  }
    private void onRefreshClicked(View view ) {
        runSafely(this::startScan);
    }




    private void startDiscoveryIfPermitted() {

     // Without BLUETOOTH_SCAN the method returns without scanning or logging anything.
     if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) {
       return;
     }
    AppLogger.info("7PKS-DLA","Starting discovery..");
     getBluetoothAdapter().startDiscovery();
       }

     private void stopDiscoveryIfPermitted() {

     if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) {
       return;
     }
         // Cancels only while discovery is running.
         if( getBluetoothAdapter().isDiscovering()) {
          getBluetoothAdapter().cancelDiscovery();
         }
       }

        // Calls removeBond reflectively
        private static void removeBondDevice(BluetoothDevice device){

        try{
            // Looks up a public no-argument removeBond on the device's runtime class; any failure,
            // including a missing method, is logged and not thrown.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        }catch(Throwable e){ AppLogger.error("7PKS-DLA",e.getMessage());}

    }


        private void createBondDevice(BluetoothDevice device) {
        try {
             // Returns without bonding when BLUETOOTH_CONNECT is missing; otherwise bonding runs
             // asynchronously and each step arrives as ACTION_BOND_STATE_CHANGED, which redraws
             // the rows.
             if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){ return ;}

             device.createBond();
        }

        catch (Throwable e) {
            // A failure while logging is also caught, so nothing leaves this method.
            try {
                AppLogger.error("7PKS-DLA", e.getMessage());
            } catch (Throwable e2) {

            }
        }

    }

        /**
         * Any Throwable from the runnable becomes a short toast of its message instead of escaping
         * to the caller.
         */
        private void runSafely(final  Runnable  runnable) {
        try {
            runnable.run();
        } catch (final Throwable th) {
            Toast.makeText(getApplicationContext(), th.getMessage(), Toast.LENGTH_SHORT).show();
        }
        }

     private void unpairInBackground(final BluetoothDevice device) {
    try {
        // The catch only covers starting the thread; errors inside removeBondDevice are handled
        // there.
        new Thread(() -> removeBondDevice(device)).start();
    }catch (Exception e) {

        Log.e("7PKS-DLA", "throwable", e);

    }

}




    /**
     * Only the exact strings "true" and "false" change the view; "" or "TRUE", for example, leaves
     * it as it is.
     */
    static void applyDisableSetting(View v ,  String setting) {

        if ("true".equals(setting)) {
            v.setEnabled(false);
        } else if ("false".equals(setting)) {

            v.setEnabled(true);

        }
    }




    @Override
    public void onBackPressed() {
         this.finish();
    }


    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityPairNewDevice);
        ImageButton closeButton = findViewById(ViewIds.closeButton);
        bluetoothSwitch = findViewById(ViewIds.bluetoothSwitch);
        deviceListLayout = findViewById(ViewIds.deviceListLayout);
        refreshButton = findViewById(ViewIds.refreshButton);
        closeButton.setOnClickListener((view ) -> this.onCloseClicked(view));
        Bundle extras = this.getIntent().getExtras();
        // The starting intent must carry extras; "device.list" supplies the list that is shared
        // with the adapter.
        Objects.requireNonNull(extras);
        this.devices = extras.getParcelableArrayList("device.list");
        ListView devicesListView = this.findViewById(ViewIds.deviceList);
        this.deviceAdapter = new DeviceListAdapter(this);
        this.deviceAdapter.setDevices(this.devices);
        this.deviceAdapter.setItemClickListener(this::onDeviceClicked);
        devicesListView.setAdapter(this.deviceAdapter);
        // The ListView is a local, so the lambda captures it for the toggle handler.
        bluetoothSwitch.setOnCheckedChangeListener((button,  state) -> this.onBluetoothToggled(devicesListView, button, state));
        refreshButton.setOnClickListener((view) -> this.onRefreshClicked(view));
        // Runs after bluetoothSwitch is assigned, since the configuration is applied to it.
        loadAppConfiguration();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shown before discovery starts; the DISCOVERY_FINISHED broadcast hides it.
        this.findViewById(ViewIds.scanProgress).setVisibility(View.VISIBLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // On API 33 and up the export flag is passed explicitly to registerReceiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.bluetoothReceiver, intentFilter,Context.RECEIVER_EXPORTED);
        }
        else {
            this.registerReceiver(this.bluetoothReceiver, intentFilter);
        }

        // Started after registration so the started and found broadcasts are not missed.
        runSafely(this::startDiscoveryIfPermitted);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(this.bluetoothReceiver);
        // Cancels only after the receiver is gone, so no more broadcasts reach it.
        runSafely(this::stopDiscoveryIfPermitted);
    }


public void loadAppConfiguration() {
    // Reads a JSON string from private preferences and uses only disableBluetoothButton. For
    // example, {"disableBluetoothButton":"true"} disables the switch, a missing key yields "" and
    // changes nothing, and malformed JSON is logged while the switch is left untouched.
    SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
    String jsonString = prefs.getString("AppConfiguration", null);
    if (jsonString != null) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String disableBluetooth = json.optString("disableBluetoothButton", "");
            applyDisableSetting(this.bluetoothSwitch, disableBluetooth);
        } catch (JSONException e) {
            Log.d("7PKS-DLA", "### Exceptions in json for reading App config: " + e.getMessage());
        }
    }

}

}
