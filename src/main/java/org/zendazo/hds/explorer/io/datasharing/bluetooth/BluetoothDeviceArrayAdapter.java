/*
 * Supplies Bluetooth devices as rows for an Android list view. It keeps its own list instead of
 * ArrayAdapter's storage, and getItem, getCount and getView all read that list. addDevice and
 * addDevices append to it and then ask the view to refresh. Each row shows the device name, its
 * hardware address and its toString text.
 */
package org.zendazo.hds.explorer.io.datasharing.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zendazo.hds.explorer.R;

public class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {

    private Context mContext;
    /**
     * The parent's storage is never filled, and getCount reads only this list, so parent methods
     * such as add or clear would not change the rows shown.
     */
    private List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

    public BluetoothDeviceArrayAdapter(Context context) {
        super(context, R.layout.bluetooth_device_item);

        mContext = context;
    }

    public BluetoothDeviceArrayAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, R.layout.bluetooth_device_item);

        mContext = context;
        // The devices are copied in, so later changes to the caller's list are not seen.
        list.addAll(devices);
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return list.get(i);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id.
        return i;
    }

    public void addDevice(BluetoothDevice device) {
        list.add(device);
        notifyDataSetChanged();
    }

    public void addDevices(Collection<? extends  BluetoothDevice> devices) {
        list.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater mLayoutInflater;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Getting View for current element "i"
        View mView = mLayoutInflater.inflate(R.layout.bluetooth_device_item, viewGroup, false);

        // Referencing the Widgets in Layout
        TextView txtItem1 = (TextView) mView.findViewById(R.id.txtItem1);
        TextView txtItem2 = (TextView) mView.findViewById(R.id.txtItem2);
        TextView txtItem3 = (TextView) mView.findViewById(R.id.txtItem3);

        // Setting Values
        BluetoothDevice device = list.get(i);

        txtItem1.setText(device.getName());
        txtItem2.setText(device.getAddress());
        txtItem3.setText(device.toString());

        return mView;
    }
}
