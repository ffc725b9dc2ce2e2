/*
 * Shows a list whose row 0 is local storage, followed by the SMB devices reported by
 * DeviceRegistry, an add-server row, and the user's pinned custom devices; position arithmetic in
 * DeviceAdapter maps rows to these groups. onCreate registers a DeviceListener before copying in
 * the registry's current devices, so later additions and removals keep the list in step, and
 * onDestroy unregisters it. A click opens ContentBrowseActivity with BROWSE_MODE 0 for local
 * storage, or with 2 plus a BROWSE_PATH for a device, while the add row first asks for a server
 * path. A long press offers removal for removable devices, matched by menu item id 0.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.util.ArrayList;

import app.core.AppContainer;
import smb.DeviceRegistry;
import smb.SmbDevice;
import logging.Logger2;

public class SMBDeviceBrowseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate; the listener callbacks, click handler and menu handlers all resolve row
     * positions through it.
     */
    private DeviceAdapter adapter;
    private ListView listView;
    /**
     * Held so the same instance can be passed to DeviceRegistry.removeListener in onDestroy.
     */
    private DeviceListener listener;
    private AppContainer app;

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    /**
     * The set of devices this activity tracks.
     */
    private class DeviceAdapter extends BaseAdapter {
        /**
         * Registry-discovered devices, shown at rows 1 through devices.size().
         */
        private ArrayList<SmbDevice> devices;
        private final LayoutInflater inflater;
        /**
         * User-added servers, shown after the add row; the most recently pinned one is kept at
         * index 0.
         */
        private ArrayList<SmbDevice> pinnedDevices;

        DeviceAdapter() {
            this.inflater = getLayoutInflater();
            this.devices = new ArrayList<>();
            this.pinnedDevices = new ArrayList<>();
        }

        public void addDevice(SmbDevice device) {
            // A device both in the snapshot and in a callback posted before it is listed once.
            if (!this.devices.contains(device))
                this.devices.add(device);

            this.notifyDataSetChanged();
        }

        public void removeDevice(SmbDevice device) {
            this.devices.remove(device);

            this.notifyDataSetChanged();
        }

        /**
         * Inserting at index 0 puts the newest pinned server first; a duplicate is ignored and
         * triggers no redraw.
         */
        public void addPinnedDevice(SmbDevice device) {
            if (!pinnedDevices.contains(device)) {
                pinnedDevices.add(0, device);
                this.notifyDataSetChanged();
            }
        }

        public void removePinnedDevice(SmbDevice device) {
            pinnedDevices.remove(device);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Two fixed rows (local storage and add server) plus both lists; for example, 3
            // devices and 2 pinned give 7 rows.
            return 2 + devices.size() + pinnedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            // Null marks the two fixed rows and out-of-range positions; with 3 devices, position 0
            // is local, 4 is the add row, and 7 or more is past the end.
            if (position <= 0 || position == (devices.size() + 1)
                    || position >= getCount())
                return null;

            if (position <= devices.size())
                return devices.get(position - 1);

            // Pinned entries start two rows after the last device; with 3 devices, position 5 maps
            // to pinnedDevices index 0 and position 6 to index 1.
            return pinnedDevices.get(position - devices.size() - 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled rows are reused as they are; the icon and text are both overwritten below,
            // so nothing stale carries over.
            if (convertView != null) {
                view = convertView;
            } else {
                view = this.inflater.inflate(R.layout.style_dlna_device_row,
                        null);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.text1);

            // Fill in the data for the entry.
            SmbDevice device = (SmbDevice) getItem(position);
            // Position 0 must be tested before the null check, because getItem also returns null
            // for row 0, which would otherwise be drawn as the add row.
            if (position == 0) {
                imageView.setImageResource(R.drawable.ic_launcher_sdcard);
                textView.setText(R.string.local_device);
            } else if (device == null) {
                imageView.setImageResource(R.drawable.ic_add_device);
                textView.setText(R.string.add_smb_nas_server);
            } else {
                imageView.setImageResource(R.drawable.ic_source);
                textView.setText(device.getPath());
            }

            return view;
        }
    }

    protected class DeviceListener implements DeviceRegistry.DeviceRegistryListener {

        @Override
        public void onDeviceRemoved(final SmbDevice device) {

            // The device went away, drop it from the list.
            adapter.removeDevice(device);
        }

        @Override
        public void onDeviceAdded(final SmbDevice device) {

            // A new device was found, show it in the list.
            adapter.addDevice(device);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int id = item.getItemId();
            // Resolves the long-pressed row with the same mapping as getItem; fixed rows give
            // null, and the menu event is then left unconsumed.
            final SmbDevice device = (SmbDevice) adapter
                    .getItem(info.position);
            if (device == null)
                return false;

            // Item id 0 is the only item onCreateContextMenu adds, the remove entry; it drops the
            // path from the registry's custom devices and from the pinned list, leaving the
            // discovered list untouched.
            if (id == 0) {
                DeviceRegistry.removeCustomDevice(device.getPath());
                adapter.removePinnedDevice(device);
                return true;
            }

        } catch (Throwable tr) {
            Logger2.debug("SMBDeviceBrowseActivity", "", tr);
        }

        // Reached for other item ids and after a logged exception, so the base activity handles
        // the selection.
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (AppContainer) this.getApplication();

        this.setContentView(R.layout.layout_list);
        this.listView = (ListView) this.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        this.adapter = new DeviceAdapter();
        listView.setAdapter(this.adapter);

        // Get notified when devices are added or removed.
        listener = new DeviceListener();
        // Registering before taking the snapshot below means a device announced in between is not
        // missed; addDevice then skips any repeat.
        DeviceRegistry.addListener(this.listener);

        // The registry may already know some devices, so
        // initialize the adapter with those now.
        SmbDevice[] devices = DeviceRegistry.getDevices();
        for (SmbDevice d : devices) {
            this.adapter.addDevice(d);
        }
        // Custom devices go to the pinned group, and because each addPinnedDevice inserts at the
        // front, they end up in reverse of the order returned here.
        devices = DeviceRegistry.getCustomDevices();
        for (SmbDevice d : devices) {
            this.adapter.addPinnedDevice(d);
        }

        BaseActivity.initActivity(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        try {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            // Out-of-range positions and the fixed rows add no items.
            if (position < 0 || position >= adapter.getCount())
                return;

            SmbDevice device = (SmbDevice) adapter.getItem(position);
            if (device == null)
                return;

            if (device.isRemovable()) {
                // Group 0, item id 0, order 0; id 0 is the value onContextItemSelected checks for.
                menu.add(0, 0, 0, R.string.remove);
            }
        } catch (Throwable tr) {
            Logger2.debug("SMBDeviceBrowseActivity", "", tr);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the registry stops calling into this destroyed activity's adapter.
        DeviceRegistry.removeListener(listener);
    }

    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        try {
            SmbDevice device = (SmbDevice) adapter.getItem(position);

            // Row 0 is checked first because getItem returns null for it as well as for the add
            // row.
            if (position == 0) {
                Intent intent = new Intent(this, ContentBrowseActivity.class);
                intent.putExtra("BROWSE_MODE", 0);
                this.startActivity(intent);
                return;
            }

            // Apart from row 0, only the add-server row yields null here.
            if (device == null) {
                LayoutInflater factory = getLayoutInflater();
                final View dialogView = factory.inflate(R.layout.add_smb_nas_server, null, true);
                final TextView editText = (TextView) dialogView.findViewById(R.id.editTextSambaNasServer);

                new AlertDialog.Builder(this).setView(dialogView).setTitle(
                        R.string.dlg_title_add_smb_nas_server).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String path = editText.getText().toString();
                                if (path.startsWith("smb://"))
                                    path = path.substring(6);
                                else if (path.startsWith("http://"))
                                    path = path.substring(7);

                                // Blank input, or input that was only a scheme, does nothing and
                                // the dialog simply closes.
                                if (!TextUtils.isEmpty(path)) {
                                    SmbDevice device = DeviceRegistry.addCustomDevice(path);
                                    adapter.addPinnedDevice(device);

                                    Intent intent = new Intent(SMBDeviceBrowseActivity.this, ContentBrowseActivity.class);
                                    intent.putExtra("BROWSE_MODE", 2);
                                    // The browse path is the stripped text that was entered, not
                                    // device.getPath().
                                    intent.putExtra("BROWSE_PATH", path);
                                    SMBDeviceBrowseActivity.this.startActivity(intent);
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).setCancelable(true).create().show();
                return;
            }

            // Every other row is a device, discovered or pinned, and is opened by its path.
            Intent intent = new Intent(SMBDeviceBrowseActivity.this, ContentBrowseActivity.class);
            intent.putExtra("BROWSE_MODE", 2);
            intent.putExtra("BROWSE_PATH", device.getPath());
            this.startActivity(intent);

        } catch (Throwable tr) {
            Logger2.debug("SMBDeviceBrowseActivity", "", tr);
        }
    }
}
