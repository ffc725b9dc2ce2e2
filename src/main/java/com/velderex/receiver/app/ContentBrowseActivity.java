/*
 * Shows a browsable folder list from one of three sources, chosen by the BROWSE_MODE extra: a DLNA
 * device looked up by path (1), an SMB host opened on a background task (2), or a local directory
 * (anything else). pathStack holds the entries from the root down to the folder on screen;
 * loadEntry pushes and displays an entry, and Back or Home pops twice so that the parent can be
 * pushed again. Folder lists are cached and scroll rows saved per entry path. When the loader asks
 * for credentials, promptCredentials blocks the asking thread on the dialog's monitor until OK,
 * Cancel or onDestroy wakes it.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.receiver.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import core.ListCache;
import app.core.AppContainer;
import app.core.ViewUtils;

import smb.DeviceRegistry;
import util.MimeIcons;
import smb.SmbDevice;

import dlna.DlnaDevice;
import dlna.DlnaDeviceManager;

import smb.SmbFolder;

import model.Node;
import nodes.DefaultNode;

import browse.BrowseLoader;
import browse.Track;

public class ContentBrowseActivity extends BaseActivity implements ListView.OnItemClickListener {
    /**
     * Written by the dialog buttons and by onDestroy before they notify, and read by
     * promptCredentials once its wait returns.
     */
    private boolean credentialsConfirmed;
    private AlertDialog credentialsDialog;
    private View credentialsView;
    private Track rootEntry;
    private ProgressBar progressBar;
    private ListView listView;
    private View emptyView;
    private BrowseAdapter adapter;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private AppContainer app;
    /**
     * The bottom is the root entry and the top is the entry on screen; the title is built from
     * every element above the root.
     */
    private Stack pathStack;
    /**
     * Maps an entry path to the first visible row saved when that folder was left.
     */
    private HashMap scrollPositions;
    private LayoutAnimationController rightSlideAnimation;
    private LayoutAnimationController leftSlideAnimation;

    private AsyncTask loadTask;
    private BrowseLoader browseLoader;
    /**
     * 1 selects a DLNA device, 2 an SMB host, any other value the local file system.
     */
    private int browseMode = 0;
    /**
     * Replaced by the BROWSE_PATH extra in onCreate; it is the device lookup key in mode 1, the
     * SMB host in mode 2 and a local directory otherwise, where null means external storage.
     */
    private String browsePath = "";
    private DlnaDevice sourceRoot;
    private SmbFolder smbRoot;

    /**
     * Folder contents keyed by entry path, filled by completed loads that were allowed to use the
     * cache and cleared in onDestroy.
     */
    private ListCache listCache = new ListCache();
    private Handler handler = new Handler();
    /**
     * True when moving back up the tree and false when opening a folder; it picks the left or
     * right row slide for the next list.
     */
    private boolean useLeftSlide;
    /**
     * Volatile because promptCredentials reads it off the main thread, while onDestroy sets it on
     * the main thread.
     */
    private volatile boolean destroyed = false;

    /**
     * Looks up the saved row for the entry on top of pathStack; a missing entry or row 0 leaves
     * the list at its start, and any failure is swallowed so a scroll problem never breaks
     * loading.
     */
    private void restoreScrollPosition() {
        try {
            if (pathStack.size() > 0) {
                String path = ((Track) pathStack.peek()).getPath();
                if (scrollPositions.containsKey(path)) {
                    int position = (Integer) scrollPositions.get(path);
                    if (position > 0) {
                        listView.setSelection(position);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Must run before pathStack changes, because the key is the path of the entry still on top.
     */
    private void saveScrollPosition() {
        try {
            if (pathStack.size() > 0) {
                int position = listView.getFirstVisiblePosition();
                String path = ((Track) pathStack.peek()).getPath();
                scrollPositions.put(path, position);
            }
        } catch (Throwable e) {
        }
    }

    private void setProgressVisible(final boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Load specified entry into view. Will setup title then reload list.
     *
     * @param entry      entry
     * @param useCache   true to use entry cache
     * @param loaderPath path passed to the loader; the cache is skipped when non-null
     */
    private void loadEntry(final Track entry, final boolean useCache, String loaderPath) {
        // Cancels the running load and hides the progress and empty views before the new entry
        // becomes current.
        resetListState();
        // Back navigation pops both the current entry and its parent, so the parent is pushed
        // again here.
        pathStack.push(entry);
        String title;
        if (sourceRoot != null) {
            title = sourceRoot.getName();
        } else if (smbRoot != null) {
            title = smbRoot.getDisplayName();
        } else {
            title = getResources().getString(R.string.local_device);
        }
        // Index 0 is skipped because the source name stands for the root; with source "NAS" and
        // stack [root, Music, Rock] the title becomes "NAS>Music>Rock".
        for (int i = 1; i < pathStack.size(); i++) {
            title = title + ">" + ((Track) pathStack.get(i)).getName();
        }
        setTitle(title);

        // load entry
        ArrayList<Track> list = null;
        // Only folder clicks and back navigation pass useCache as true; the first load of a root
        // always goes to the loader.
        if (useCache && loaderPath == null) {
            list = (ArrayList<Track>) listCache.get(entry.getPath());
        }
        if (list == null) {
            // Each load installs a fresh callback, so the first flag starts over for every folder.
            browseLoader.setCallback(new BrowseLoader.BrowseCallback() {
                // The first batch replaces the empty list set before loading, and later batches
                // are appended to it.
                private boolean first = true;

                private void update(ArrayList<Track> items) {
                    if (first) {
                        setProgressVisible(false);
                        if (useLeftSlide) {
                            listView.setLayoutAnimation(leftSlideAnimation);
                        } else {
                            listView.setLayoutAnimation(rightSlideAnimation);
                        }
                        adapter.setItems(items);
                        first = false;
                    } else {
                        adapter.appendItems(items);
                    }
                }

                @Override
                public void onError(Object reason) {
                    // show message
                    resetListState();
                    adapter.setItems(new ArrayList<Track>());
                    if (useLeftSlide) {
                        listView.setLayoutAnimation(leftSlideAnimation);
                    } else {
                        listView.setLayoutAnimation(rightSlideAnimation);
                    }
                    Toast.makeText(getApplicationContext(), "" + reason, Toast.LENGTH_LONG).show();
                    emptyView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPartial(ArrayList<Track> items) {
                    update(items);
                }

                @Override
                public void onComplete(ArrayList<Track> items) {
                    // The completing batch takes the same replace-or-append path as partial
                    // batches, so a load with no partial results shows its items here.
                    update(items);
                    // update cache
                    if (useCache) {
                        // Stores the adapter's own list object, so the cache entry and the adapter
                        // share one list until setItems swaps in another.
                        listCache.put(entry.getPath(), adapter.getItems());
                    }

                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // restore scroll position
                        restoreScrollPosition();
                    }
                }

                @Override
                public boolean onCredentials(StringBuilder realm, StringBuilder user, StringBuilder pass) {
                    return promptCredentials(realm, user, pass);
                }
            });
            // Clears the old rows at once so that stale entries are not clickable while the new
            // folder loads.
            adapter.setItems(new ArrayList<Track>());
            setProgressVisible(true);
            browseLoader.load(entry.getPath(), null, null, loaderPath);
        } else {
            // A cached list is shown at once without the loader or the progress bar.
            adapter.setItems(list);
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                if (useLeftSlide) {
                    listView.setLayoutAnimation(leftSlideAnimation);
                } else {
                    listView.setLayoutAnimation(rightSlideAnimation);
                }
                // restore scroll position
                restoreScrollPosition();
            }
        }
    }

    /**
     * A null browsePath falls back to external storage; the root is loaded without the cache,
     * since nothing has been cached yet.
     */
    private void browseDefaultRoot() {
        File defaultRoot;
        if (browsePath != null) {
            defaultRoot = new File(browsePath);
        } else {
            defaultRoot = Environment.getExternalStorageDirectory();
        }
        browseLoader = new BrowseLoader(this, defaultRoot);
        rootEntry = new Track(defaultRoot);
        loadEntry(rootEntry, false, null);
    }

    private void resetListState() {
        setProgressVisible(false);
        emptyView.setVisibility(View.GONE);
        // Null until a root loader exists, which in SMB mode is only after the background task has
        // created it.
        if (browseLoader != null) {
            browseLoader.cancel();
        }
    }

    /**
     * Fills list with the non-folder, non-DRM entries that have a URL and share a media kind
     * (audio, image or video) with entry. Returns the index of entry in that list, or -1 if it
     * was not added.
     */
    private int collectPlayableSiblings(ArrayList<Track> list, Track entry) {
        boolean audio = entry.isAudio();
        boolean image = entry.isImage();
        boolean video = entry.isVideo();
        // Example: rows [folder, a.mp3, b.jpg, c.mp3] with entry c.mp3 give [a.mp3, c.mp3] and
        // return 1; because of the else-if chain, an item of several kinds is added only once.
        for (int i = 0; i < adapter.getCount(); i++) {
            Track item = (Track) adapter.getItem(i);
            if (item.isFolder() || item.getUrl() == null) {
                continue;
            }
            if (item.isDrm()) {
                continue;
            }
            if (item.isAudio() && audio) {
                list.add(item);
            } else if (item.isImage() && image) {
                list.add(item);
            } else if (item.isVideo() && video) {
                list.add(item);
            }
        }
        return list.indexOf(entry);
    }

    private void initViews() {
        listView = (ListView) findViewById(android.R.id.list);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        emptyView = findViewById(R.id.emptyElement);
        adapter = new BrowseAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        listView.setFastScrollEnabled(true);

        leftSlideAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide);
        rightSlideAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_right_slide);

        /*****************************************************************
         * Credential dialog
         *****************************************************************/
        credentialsView = getLayoutInflater().inflate(R.layout.credentials, null, true);
        // Built once and reused for every prompt; it cannot be cancelled with Back, so it is
        // closed only through a button, which releases the waiting thread.
        credentialsDialog = new AlertDialog.Builder(this)
                .setView(credentialsView)
                .setTitle(R.string.dlg_title_credentials)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before notify so the woken thread in promptCredentials reads the
                        // user's choice; the dialog passed here is the same object
                        // promptCredentials waits on.
                        credentialsConfirmed = true;
                        synchronized (dialog) {
                            dialog.notify();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        credentialsConfirmed = false;
                        synchronized (dialog) {
                            dialog.notify();
                        }
                    }
                })
                .setCancelable(false).create();

        initActivity(this);
    }

    @Override
    protected boolean isCustomTitleEnabled() {
        return false;
    }

    @Override
    protected boolean shouldShowActionBar() {
        // The action bar shows the folder trail set by loadEntry and the Home (up) button.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminate(true);
        super.onCreate(savedInstanceState);
        pathStack = new Stack();
        scrollPositions = new HashMap();
        app = (AppContainer) getApplication();
        imageLoader = app.getImageLoader();
        // Thumbnails are decoded downsampled by powers of two and in RGB_565, half the bytes per
        // pixel of ARGB_8888, then faded in over 300 ms.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();
        browseMode = getIntent().getIntExtra("BROWSE_MODE", 0);
        browsePath = getIntent().getStringExtra("BROWSE_PATH");
        setContentView(R.layout.layout_list);
        initViews();

        // init list
        if (browseMode == 1) {
            // An unknown device closes the activity, since there is nothing to browse.
            DlnaDevice dev = DlnaDeviceManager.findDevice(browsePath);
            if (dev != null) {
                browseLoader = new BrowseLoader(this, dev);
                Node rootNode = new DefaultNode();
                // "0" is the root container ID in the UPnP ContentDirectory service that DLNA
                // uses.
                rootNode.setPath("0");
                rootEntry = new Track(rootNode);
                sourceRoot = dev;
                loadEntry(rootEntry, false, null);
            } else {
                finish();
            }
        } else if (browseMode == 2) {
            // The SMB root is opened on a background task, so network access stays off the main
            // thread; loadTask is kept so onDestroy can cancel it.
            ViewUtils.execute(loadTask = new AsyncTask() {
                protected Track doInBackgroundTask(Void... params) {
                    try {
                        SmbFolder smb = new SmbFolder("smb://" + browsePath + "/");
                        // Only the first device whose host matches browsePath, ignoring case, and
                        // that has a non-empty source is registered with the DLNA manager.
                        for (SmbDevice device : DeviceRegistry.getDevices()) {
                            if (browsePath.equalsIgnoreCase(device.getHost())) {
                                String source = device.getSource();
                                if (source != null && source.length() > 0) {
                                    DlnaDeviceManager.register(source);
                                    break;
                                }
                            }
                        }
                        browseLoader = new BrowseLoader(ContentBrowseActivity.this, smb);
                        rootEntry = new Track(smb);
                        smbRoot = smb;
                    } catch (Throwable e) {
                        Log.e("ContentBrowser", "", e);
                    }
                    return rootEntry;
                }

                protected void onResult(Track entry) {
                    // A task cancelled by onDestroy must not load into a destroyed activity.
                    if (entry != null && !isCancelled()) {
                        loadEntry(entry, false, null);
                    }
                    loadTask = null;
                }

                // Raw AsyncTask overrides that cast and forward to the typed helpers above.
                @Override
                protected void onPostExecute(java.lang.Object result) {
                    onResult((Track) result);
                }

                @Override
                protected java.lang.Object doInBackground(java.lang.Object[] params) {
                    return doInBackgroundTask((Void[]) params);
                }
            }, new Void[0]);

        } else {
            browseDefaultRoot();
        }
    }

    /**
     * Stops the loader and the SMB task, empties the cache and drops pending posts before
     * releasing a loader thread blocked on credentials.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clean up list
        resetListState();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        listCache.clear();
        // remove callbacks
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        // A loader waiting in promptCredentials is released with no answer.
        credentialsConfirmed = false;
        synchronized (credentialsDialog) {
            credentialsDialog.notifyAll();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Guards against positions outside the adapter, such as header or footer rows.
        if (position < 0 || position >= adapter.getCount()) {
            // invalid position
            return;
        }
        Track entry = (Track) adapter.getItem(position);
        if (entry.isFolder()) {
            // Saving must come before loadEntry, which pushes the folder and changes the key
            // saveScrollPosition uses.
            useLeftSlide = false;
            // save current position
            saveScrollPosition();
            // browse folder
            loadEntry(entry, true, null);
        } else {
            openEntry(entry);
        }
    }

    /**
     * Dispatch follows the order of the checks: DRM files are refused with a toast, entries
     * without a URL are ignored, then audio, image and video go to their players with a sibling
     * list, and any other type goes to the system viewer.
     */
    private void openEntry(Track entry) {
        try {
            boolean audio = entry.isAudio(), image = entry.isImage(), video = entry.isVideo();
            ArrayList<Track> siblings = new ArrayList<Track>();
            if (entry.isDrm()) {
                Toast.makeText(this, R.string.drm_file_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            if (entry.getUrl() != null) {
                if (audio) {
                    // try to create a player list
                    int selected = collectPlayableSiblings(siblings, entry);

                    AudioActivity.start(this, siblings, selected);
                } else if (image) {
                    // try to create a player list
                    int selected = collectPlayableSiblings(siblings, entry);

                    ImageViewer.startViewer(this, siblings, selected);
                } else if (video) {
                    // Player type 3 hands video to an external app instead of the built-in player,
                    // playing only this entry.
                    if (this.app.getPrefs().getPlayerType() == 3) {
                        String url = entry.getUrl();
                        String mimeType = entry.getMimeType();
                        Log.d("ContentBrowser", "url = " + url + ", mimeType = " + mimeType);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String playerComponent = this.app.getPrefs().getPlayerPackage();
                            // The preference holds "package/class"; a value without '/' leaves the
                            // intent implicit, so the system picks the app.
                            if (playerComponent != null && playerComponent.indexOf('/') != -1) {
                                String[] playerInfo = playerComponent.split("/");
                                intent.setComponent(new ComponentName(playerInfo[0], playerInfo[1]));
                            }
                            intent.setDataAndType(Uri.parse(url), mimeType);
                            startActivity(intent);
                        } catch (Throwable e) {
                            Log.e("ContentBrowser", "", e);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), mimeType);
                            startActivity(intent);
                        }
                    } else {
                        // try to create a player list
                        int selected = collectPlayableSiblings(siblings, entry);
                        VPlayerMovieView.startPlayer(this, siblings, selected);
                    }
                } else {
                    // additional types
                    String url = entry.getUrl();
                    String mimeType = entry.getMimeType();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimeType);
                    Log.d("ContentBrowser", "url = " + url + ", mimeType = " + mimeType);
                    startActivity(intent);
                }
            }
        } catch (Throwable e) {
            // Failures such as no app handling the type are logged, and the list stays as it was.
            Log.e("ContentBrowser", "", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At the root (size 1) Back is passed on, which closes the activity; otherwise both
        // entries are popped because loadEntry pushes the parent again.
        if (keyCode == KeyEvent.KEYCODE_BACK && pathStack.size() >= 2) {
            // save current position
            saveScrollPosition();
            pathStack.pop();
            Track entry = (Track) pathStack.pop();
            useLeftSlide = true;
            loadEntry(entry, true, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Same as Back, except that at the root Home closes the activity explicitly.
            case android.R.id.home:
                if (pathStack.size() >= 2) {
                    // save current position
                    saveScrollPosition();
                    pathStack.pop();
                    Track entry = (Track) pathStack.pop();
                    useLeftSlide = true;
                    loadEntry(entry, true, null);
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Must run off the main thread: it posts the dialog to the main thread and then blocks until a
     * button or onDestroy notifies the dialog. The builders hold the current realm, user and
     * password on entry and the dialog's field values on return; the result says whether OK was
     * pressed.
     */
    public boolean promptCredentials(final StringBuilder realm, final StringBuilder user, final StringBuilder pass) {
        // After onDestroy no dialog can be shown, so the request is refused at once.
        if (destroyed) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((EditText) credentialsView.findViewById(R.id.editTextUsername)).setText(user);
                ((EditText) credentialsView.findViewById(R.id.editTextDomain)).setText(realm);
                ((EditText) credentialsView.findViewById(R.id.editTextPassword)).setText(pass);
                credentialsDialog.show();
            }
        });
        // An interrupt ends the wait just as a button would, and the fields are read as they are.
        try {
            synchronized (credentialsDialog) {
                credentialsDialog.wait();
            }
        } catch (InterruptedException e) {
        }
        // The builders are overwritten on both OK and Cancel, so callers must check the return
        // value before using them.
        user.setLength(0);
        realm.setLength(0);
        pass.setLength(0);
        user.append(((EditText) credentialsView.findViewById(R.id.editTextUsername)).getText().toString());
        realm.append(((EditText) credentialsView.findViewById(R.id.editTextDomain)).getText().toString());
        pass.append(((EditText) credentialsView.findViewById(R.id.editTextPassword)).getText().toString());

        return credentialsConfirmed;
    }

    /**
     * Backs the list with Track rows; getItems and setItems hand over the list object itself,
     * which is shared with listCache.
     */
    private class BrowseAdapter extends BaseAdapter {
        private ArrayList items;
        private LayoutInflater inflater;
        private final Resources resources;
        private final ContentBrowseActivity activity;

        BrowseAdapter(ContentBrowseActivity activity) {
            this.activity = activity;
            this.resources = activity.getResources();
            this.inflater = activity.getLayoutInflater();
            this.items = new ArrayList();
        }

        public void appendItems(ArrayList<Track> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public ArrayList getItems() {
            return items;
        }

        public void setItems(ArrayList<Track> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Returns null for positions outside the list instead of throwing.
         */
        @Override
        public Object getItem(int pos) {
            if (pos < items.size() && pos >= 0) {
                return items.get(pos);
            }
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Recycled rows are reused as given, so every view in the row is set again for each
         * position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.style_dlna_item_row, null);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            ImageView iconNext = (ImageView) view.findViewById(R.id.icon_next);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            Track entry = (Track) getItem(position);
            if (entry.isFolder()) {
                icon.setImageResource(R.drawable.ic_launcher_folder);
                iconNext.setVisibility(View.VISIBLE);
                text1.setText(entry.getName());
            } else {
                // The icon is chosen from audio, then video, then image, then the MIME type; 0
                // from the MIME lookup means no match, and the generic file icon is used.
                if (entry.isAudio()) {
                    icon.setImageResource(R.drawable.ic_launcher_audio);
                } else if (entry.isVideo()) {
                    icon.setImageResource(R.drawable.ic_launcher_video);
                } else if (entry.isImage()) {
                    icon.setImageResource(R.drawable.ic_launcher_image);
                } else {
                    String mimeType = entry.getMimeType();
                    int iconResource = MimeIcons.get(this.activity).iconFor(mimeType);
                    if (iconResource != 0) {
                        icon.setImageResource(iconResource);
                    } else {
                        icon.setImageResource(R.drawable.ic_launcher_file);
                    }
                }
                iconNext.setVisibility(View.INVISIBLE);
                text1.setText(entry.getName());
            }
            // A thumbnail, once loaded, replaces the type icon set above.
            String thumbnail = entry.getThumbnail();
            if (thumbnail != null && imageLoader != null && icon != null) {
                imageLoader.displayImage(thumbnail, icon, imageOptions);
            } else if (imageLoader != null && icon != null) {
                // A recycled row drops the load of the entry it showed before.
                imageLoader.cancelDisplayTask(icon);
            }
            return view;
        }

    }
}
