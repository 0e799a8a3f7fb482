/*
 * Turns a list of BluetoothDevice objects into ListView rows, each showing the device name, its
 * address and an action text whose label and enabled state follow the bond state. The owner hands
 * over its own list through setDevices and keeps changing that same list, then asks for a redraw.
 * A tap on a row's action text reaches the single ItemClickListener as a row position, which the
 * owner maps back into its list.
 */
package com.norvivel.android.mdm.settings;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import androidx.core.content.ContextCompat;

import app.mdm.kiosk.LayoutIds;
import app.mdm.kiosk.StringIds;
import app.mdm.kiosk.ViewIds;

class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    /**
     * Raw list of BluetoothDevice, held by reference and not copied; while null, getCount reports
     * zero rows.
     */
    private List devices;

    public DeviceListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    private void onItemButtonClicked(int position, View v) {
        // Copied into a local so a listener cleared between the null check and the call cannot
        // cause a NullPointerException.
        ItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onItemClick(position);
        }
    }

    public void setDevices(List devices) {
        this.devices = devices;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so click handling works by position into the shared
        // list instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated once and its three TextViews are cached in the view tag; a
        // recycled row reads them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.deviceListItem, parent, false);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(ViewIds.deviceName);
            holder.addressText = convertView.findViewById(ViewIds.deviceAddress);
            holder.actionText = convertView.findViewById(ViewIds.deviceAction);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = (BluetoothDevice) devices.get(position);
        // Without BLUETOOTH_CONNECT only the name and address are set, and bond states are not
        // read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            holder.nameText.setText(device.getName());
            holder.addressText.setText(device.getAddress());
            return convertView;
        }
        holder.nameText.setText(device.getName());
        holder.addressText.setText(device.getAddress());
        // While any device is bonding, the other action buttons are disabled
        boolean hasBonding = false;
        // Scans every device for each row; with three devices of which one is bonding, the other
        // two rows get a disabled action and the bonding row shows progress.
        for (BluetoothDevice other : (List<BluetoothDevice>) devices) {
            if (other.getBondState() == BluetoothDevice.BOND_BONDING) {
                hasBonding = true;
            }
        }
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            holder.actionText.setText(StringIds.unpairAction);
            holder.actionText.setEnabled(!hasBonding);
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            holder.actionText.setText(StringIds.pairingInProgress);
            holder.actionText.setEnabled(false);
        } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            holder.actionText.setText(StringIds.pairAction);
            holder.actionText.setEnabled(!hasBonding);

        }
        // Set on every bind so that a recycled row reports its current position and not the one it
        // had before.
        holder.actionText.setOnClickListener((view) -> this.onItemButtonClicked(position, view));
        return convertView;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder {
        TextView addressText;
        TextView actionText;
        TextView nameText;
    }
}
