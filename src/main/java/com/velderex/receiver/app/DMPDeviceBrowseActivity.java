/*
 * Lists the DLNA media servers known to DlnaDeviceManager and opens ContentBrowseActivity, with
 * browse mode 1 and the device id as the path, when an online server is tapped. Tapping an offline
 * server offers to wake it; once confirmed, a progress dialog is shown and wakeupPoller sends a
 * wake-up every 3 seconds until the device reports online or more than 10 checks have run. The
 * click handler, the poller and the dialog's dismiss listener share progressDialog, wakingDevice
 * and wakeupAttempts, and a null progressDialog or wakingDevice stops the poller.
 * DeviceRegistryListener passes manager add and remove events to DeviceListAdapter, and offline
 * rows can be removed through a context menu.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.Collection;

import app.core.AppContainer;
import dlna.DlnaDevice;
import dlna.DlnaDeviceManager;
import logging.Logger2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DMPDeviceBrowseActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private AppContainer app;
    private ListView listView;
    private DeviceListAdapter adapter;
    private DeviceRegistryListener deviceListener;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private ProgressDialog progressDialog;
    /**
     * Device currently being woken; null when no wake-up is in progress.
     */
    private DlnaDevice wakingDevice;
    private Handler handler = new Handler();
    /**
     * Count of poller runs for the current wake-up; reset to 0 when a wake-up starts, succeeds or
     * gives up.
     */
    private int wakeupAttempts;

    private Runnable wakeupPoller = new Runnable() {
        @Override
        public void run() {
            try{
                // Copied to a local so the intent or failure dialog below can still use the device
                // after wakingDevice is cleared.
                final DlnaDevice device = wakingDevice;
                // A cleared dialog or device means the wake-up was cancelled or finished;
                // returning without reposting ends the polling cycle.
                if(progressDialog == null || device == null)
                    return;

                wakeupAttempts++;

                // Success path: end the wake-up session first so a later tap can start a new one,
                // then open the server's content.
                if(device.isOnline()){
                    wakeupAttempts = 0;
                    progressDialog.dismiss();
                    progressDialog = null;
                    wakingDevice = null;

                    Intent intent = new Intent(DMPDeviceBrowseActivity.this, ContentBrowseActivity.class);
                    intent.putExtra("BROWSE_MODE", 1);
                    intent.putExtra("BROWSE_PATH", device.getId());

                    startActivity(intent);
                }else{
                    // Trace: the first run has attempts 1 and sends a wake-up, the tenth run at
                    // about 27 s sends the last one, and the eleventh run at about 30 s reaches
                    // this branch and reports failure.
                    if(wakeupAttempts > 10){
                        wakeupAttempts = 0;
                        progressDialog.dismiss();
                        progressDialog = null;
                        wakingDevice = null;

                        new AlertDialog.Builder(DMPDeviceBrowseActivity.this)
                                .setTitle(device.getName())
                                .setMessage(R.string.dlna_dms_wakeup_failed_message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                .create()
                                .show();
                    }else {
                        //Wake up
                        DlnaDeviceManager.wakeUp(device.getWakeupAddress());
                        // The poller reposts itself, so it keeps running until one of the branches
                        // above stops it or its callbacks are removed.
                        handler.postDelayed(wakeupPoller, 3000);
                    }
                }
            }catch(Throwable ex){
                // An exception here is only logged, and because nothing is reposted the polling
                // stops while the progress dialog stays open.
                Logger2.debug("DMPDeviceBrowseActivity", "", ex);
            }
        }
    };

    @Override
    protected boolean isMainScreen() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            int itemId = item.getItemId();

            // If the row no longer exists, ArrayList.get throws and the catch below logs it before
            // falling through to the superclass.
            final DlnaDevice device = (DlnaDevice)adapter.getItem(info.position);
            // Only offline devices can be removed, matching the rows that onCreateContextMenu
            // builds a menu for.
            if(device == null || device.isOnline())
                return false;

            // Item id 0 is the single remove entry added in onCreateContextMenu; the device is
            // dropped from both the manager and the list.
            if(itemId == 0){
                DlnaDeviceManager.removeDevice(device.getId());
                adapter.removeItem(device, true);
                return true;
            }
        }catch(Throwable ex){
            Logger2.debug("DMPDeviceBrowseActivity", "", ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AppContainer) this.getApplication();
        imageLoader = app.getImageLoader();
        // Device icons are cached in memory and on disk, downsampled by powers of two and decoded
        // as RGB_565; ic_source is shown when the URL is empty or loading fails.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.ic_source)
                .showImageOnFail(R.drawable.ic_source)
                .build();

        setContentView(R.layout.layout_list);
        ListView listView = (ListView)findViewById(android.R.id.list);
        this.listView = listView;
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);

        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);

        // The listener is registered before the current devices are copied, so a device found in
        // between may arrive both ways; addOrUpdate matches by id, so it still gets only one row.
        deviceListener = new DeviceRegistryListener();
        DlnaDeviceManager.addListener(deviceListener);
        Collection<DlnaDevice> devices = DlnaDeviceManager.getDevices();
        for(DlnaDevice device : devices){
            adapter.addOrUpdate(device);
        }

        initActivity(this);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try{
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int row = info.position;
            // The position is checked against the adapter size before getItem is called.
            if(row < 0 || row >= adapter.getCount())
                return;

            DlnaDevice device = (DlnaDevice)adapter.getItem(row);
            // Online devices get no menu, so long-pressing them shows nothing.
            if(device == null || device.isOnline())
                return;

            menu.setHeaderTitle(device.getName());
            menu.add(0, 0, 0, R.string.remove);

        }catch(Throwable ex){
            Logger2.debug("DMPDeviceBrowseActivity", "", ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Cancel pending wake-up checks
        this.handler.removeCallbacksAndMessages(null);

        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        wakingDevice = null;
        // Unregistering stops the manager from calling into this activity's adapter once it is
        // gone.
        DlnaDeviceManager.removeListener(deviceListener);

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int row, long l) {
        try{
            final DlnaDevice device = (DlnaDevice)adapter.getItem(row);
            // An online device is browsed at once, with no confirmation.
            if(device.isOnline()) {
                Intent intent = new Intent(DMPDeviceBrowseActivity.this, ContentBrowseActivity.class);
                intent.putExtra("BROWSE_MODE", 1);
                intent.putExtra("BROWSE_PATH", device.getId());
                startActivity(intent);
                return;
            }

            // A wake-up is already running, so further taps on offline devices are ignored until
            // its dialog is dismissed.
            if(progressDialog != null)
                return;

            new AlertDialog.Builder(this)
                    .setTitle(device.getName())
                    .setMessage(R.string.dlna_dms_wakeup_confirm_message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    wakeupAttempts = 0;
                                    wakingDevice = device;

                                    // The cancel button and the back key both dismiss this dialog,
                                    // so every cancel path ends in the dismiss listener below.
                                    progressDialog = new ProgressDialog(DMPDeviceBrowseActivity.this);
                                    progressDialog.setTitle(device.getName());
                                    progressDialog.setMessage(getString(R.string.dlna_dms_wakeup_message));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(true);
                                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                } });
                                    // Single cleanup point for cancel, back and the poller's own
                                    // dismiss: removing all handler callbacks stops any scheduled
                                    // check, and clearing the shared fields lets a new wake-up
                                    // start.
                                    progressDialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss (DialogInterface dialog) {
                                            //Cancel pending wake-up checks
                                            handler.removeCallbacksAndMessages(null);
                                            if(progressDialog != null){
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            wakingDevice = null;
                                        }
                                    });
                                    progressDialog.show();
                                    // The first check runs right away, so the first wake-up is
                                    // sent without the 3-second delay.
                                    handler.post(wakeupPoller);

                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create()
                    .show();

        }catch(Throwable ex){
            Logger2.debug("DMPDeviceBrowseActivity", "", ex);
        }
    }

    /**
     * Holds the devices in the order first seen, with at most one entry per device id.
     */
    private class DeviceListAdapter extends BaseAdapter{
        private ArrayList items = new ArrayList();
        private final LayoutInflater inflater;

        DeviceListAdapter() {
            inflater = DMPDeviceBrowseActivity.this.getLayoutInflater();
        }

        /**
         * Linear scan by id: a known device is replaced at the same index so its row keeps its
         * place, otherwise it is appended at the end.
         */
        public void addOrUpdate(DlnaDevice device){
            for(int i = 0; i < items.size(); i++){
                DlnaDevice item = (DlnaDevice)items.get(i);
                if(device.getId().equals(item.getId())){
                    items.set(i, device);
                    notifyDataSetChanged();
                    return;
                }
            }

            items.add(device);
            notifyDataSetChanged();
        }

        /**
         * With dropRow false the list is kept and only redrawn, so a lost device stays listed;
         * with true the first element equal to the device is removed.
         */
        public void removeItem(DlnaDevice device, boolean dropRow){
            if(dropRow){
                items.remove(device);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when an earlier row is removed.
            return position;
        }

        /**
         * Rows are recycled when Android passes one in; the icon is always reset before a new one
         * loads, so a reused row never keeps the previous device's image.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = inflater.inflate(R.layout.style_dlna_device_row, null);
            }

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView text1 = (TextView) row.findViewById(R.id.text1);

            final DlnaDevice device = (DlnaDevice)items.get(position);
            text1.setText(device.getName());

            if(device.isOnline()){
                icon.setImageResource(R.drawable.ic_source);
                String iconUrl = device.getIconUrl();
                // Online devices without an icon URL keep the default ic_source image.
                if(iconUrl != null && imageLoader != null){
                    imageLoader.displayImage(iconUrl, icon, imageOptions);
                }
            }else {
                icon.setImageResource(R.drawable.ic_source_offline);
            }

            return row;
        }
    }

    protected class DeviceRegistryListener implements DlnaDeviceManager.DeviceListener{
        /*
     *  Process a UPnP device that has gone away; it stays listed.
     *
     *  @param device DLNADevice instance of the lost UPnP device.
     */
        @Override
        public void onDeviceRemoved(DlnaDevice device) {
            // The row is redrawn rather than removed; taking it off the list is left to the
            // context menu's remove action.
            adapter.removeItem(device, false);
        }

    /**
     *  Process a newly found UPnP device.
     *
     *  @param device DLNADevice instance of newly found UPnP device.
     */
        @Override
        public void onDeviceAdded(DlnaDevice device) {
            // A rediscovered device replaces its old entry by id instead of adding a duplicate
            // row.
            adapter.addOrUpdate(device);

        }
    }
}
