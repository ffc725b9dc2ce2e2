/*
 * Shows the home screen as a grid of colored menu cards and routes taps to screens and activities.
 * The card list is rebuilt on every resume from the device profile and current settings, then
 * diffed into the RecyclerView by MenuAdapter. The grid has 3 columns in landscape and 2 in
 * portrait, both at creation and after configuration changes. onCreate must load settings before
 * onCreateView uses them.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.velderex.receiver.app.CustomTitleView;
import com.velderex.receiver.app.DMPDeviceBrowseActivity;
import com.velderex.receiver.app.SMBDeviceBrowseActivity;
import com.velderex.receiver.app.SettingActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.app.YouTubeDialActivity;
import com.velderex.receiver.lite.R;
import dial.DialServer;
import logging.Logger2;
import menu.MainMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    private AppSettings appSettings;
    private CustomTitleView titleView;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private MainFragment.MenuAdapter menuAdapter;

    /**
     * Only the initial span count comes from here; onConfigurationChanged applies the same 3 or 2
     * rule afterwards.
     */
    private int getGridSpanCount() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Ids 1, 5 and 6 always appear, while 2, 3 and 4 depend on both the device profile and a
     * setting. For example, a non-OEM device with DMP on and SMB and DIAL off gets ids 1, 2, 5 and
     * 6. That makes four cards, or two rows in portrait.
     */
    private void buildMenuItems() {
        List<MainMenuItem> menuItems = new ArrayList();

        MainMenuItem item;

        item = new MainMenuItem();
        item.setId(1);
        item.setTitle(getString(R.string.start));
        item.setIcon(R.drawable.ic_start);
        item.setColor("#c51162");
        menuItems.add(item);

        if (DeviceProfile.isNotAnyOem() && appSettings.isDmpEnabled()) {
            item = new MainMenuItem();
            item.setId(2);
            item.setTitle(getString(R.string.dlna_setting_dmp_summary));
            item.setIcon(R.drawable.ic_dmp_client);
            item.setColor("#9c27b0");
            menuItems.add(item);
        }

        if (DeviceProfile.isNotAnyVendor() && appSettings.isSmbClientEnabled()) {
            item = new MainMenuItem();
            item.setId(3);
            item.setTitle(getString(R.string.dlna_setting_smb_summary));
            item.setIcon(R.drawable.ic_samba_client);
            item.setColor("#cf4900");
            menuItems.add(item);
        }

        if (DeviceProfile.isDialSupported() && appSettings.isDialEnabled()) {
            item = new MainMenuItem();
            item.setId(4);
            item.setTitle(getString(R.string.dlna_setting_dial_youtube_title));
            item.setIcon(R.drawable.ic_youtube);
            item.setColor("#dd004e");
            menuItems.add(item);
        }

        item = new MainMenuItem();
        item.setId(5);
        item.setTitle(getString(R.string.preferences));
        item.setIcon(R.drawable.ic_setting);
        item.setColor("#3f51b5");
        menuItems.add(item);
        
        item = new MainMenuItem();
        item.setId(6);
        item.setTitle(getString(R.string.dlna_setting_help_title));
        item.setIcon(R.drawable.ic_help);
        item.setColor("#02639b");
        menuItems.add(item);

        // The new list is diffed against the previous one, and only the differences are applied.
        menuAdapter.submitList(menuItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume so a changed title appears without recreating the view.
        titleView.setTitle(appSettings.getAppTitle());
        buildMenuItems();
    }

    /**
     * Dispatches on the id set in buildMenuItems. Ids 1 and 6 swap a fragment into the container
     * and push it on the back stack, so Back returns here. Ids 2, 3 and 5 start activities, id 4
     * launches YouTube with the last DIAL parameters, and any other id is ignored.
     */
    public void onMenuItemClick(MainMenuItem item) {

        if (item.getId() == 1) {
            Fragment fragment = new StartFragment();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack(fragment.toString())
                    .commit();
        } else if (item.getId() == 2) {
            Intent intent = new Intent(requireActivity(), DMPDeviceBrowseActivity.class);
            startActivity(intent);
        } else if (item.getId() == 3) {
            Intent intent = new Intent(requireActivity(), SMBDeviceBrowseActivity.class);
            startActivity(intent);
        } else if (item.getId() == 4) {
            try {
                // queryLaunchParams fills slot 0 with the payload and slot 1 with the
                // additional-data URL. Each extra is added only when its slot is non-null.
                String[] params = new String[2];
                DialServer.queryLaunchParams("YouTube", params);
                Intent intent = new Intent(requireActivity(), YouTubeDialActivity.class);
                String payload = params[0];
                if (payload != null) {
                    intent.putExtra("YOUTUBE_DIAL_PAYLOAD", payload);
                }
                String additionalDataUrl = params[1];
                if (additionalDataUrl != null) {
                    intent.putExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL", additionalDataUrl);
                }
                startActivity(intent);
            } catch (Throwable e) {
                Logger2.error("MainFragment", "", e);
            }
        } else if (item.getId() == 5) {
            Intent intent = new Intent(requireActivity(), SettingActivity.class);
            startActivity(intent);
        } else if (item.getId() == 6) {
            Fragment fragment = new HelpFragment();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack(fragment.toString())
                    .commit();
        }

    }

    /**
     * Adjusts the existing layout manager in place rather than recreating the view, using the same
     * 3/2 rule as getGridSpanCount.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager.setSpanCount(3);
        } else {
            gridLayoutManager.setSpanCount(2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = VeldeRexAppImpl.getInstance().getPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.main_fragment, container, false);

        titleView = result.findViewById(R.id.browse_title_group);
        titleView.setTitle(appSettings.getAppTitle());

        recyclerView = result.findViewById(R.id.recycler_view);
        menuAdapter = new MenuAdapter(requireContext());
        gridLayoutManager = new GridLayoutManager(requireContext(), getGridSpanCount());
        recyclerView.setAdapter(menuAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);

        return result;
    }

    /**
     * Caches the card root, used as the click target, along with its icon and title views.
     */
    private static class CardViewHolder extends RecyclerView.ViewHolder {

        private final View cardView;
        private final ImageView iconView;
        private final TextView titleView;

        public CardViewHolder(View v) {
            super(v);
            cardView = v;
            iconView = v.findViewById(R.id.iconView);
            titleView = v.findViewById(R.id.titleView);
        }
    }

    /**
     * Declared with a raw type, so getItem results must be cast to MainMenuItem.
     */
    private class MenuAdapter extends ListAdapter {
        private final Context context;

        public MenuAdapter(Context context) {
            super(new DiffUtil.ItemCallback<MainMenuItem>() {
                @Override
                public boolean areItemsTheSame(MainMenuItem oldItem, MainMenuItem newItem) {
                    // Every pair counts as the same item, so the diff matches cards by position.
                    // Removing a middle card therefore shows up as changed cards followed by a
                    // removal at the end.
                    return true;
                }

                @Override
                public boolean areContentsTheSame(MainMenuItem oldItem, MainMenuItem newItem) {
                    // Cards whose style and title both match are not rebound.
                    if (oldItem.getStyle() != newItem.getStyle()) {
                        return false;
                    }

                    return oldItem.getTitle().equals(newItem.getTitle());
                }
            });
            this.context = context;
        }

        /**
         * The click listener captures the item bound at this moment, so a rebind replaces it with
         * the current one.
         */
        public void bindCard(CardViewHolder heroCard, int position) {
            final MainMenuItem item = (MainMenuItem) getItem(position);
            heroCard.iconView.setImageResource(item.getIcon());
            heroCard.titleView.setText(item.resolveTitle(context));
            heroCard.titleView.setBackgroundColor(item.getBackgroundColor());
            heroCard.cardView.setOnClickListener(
                    view -> onMenuItemClick(item)
            );
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating without a parent drops the layout parameters of the card layout's root.
            final View card = inflater.inflate(R.layout.card_item, null);
            return new CardViewHolder(card);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((MainFragment.CardViewHolder) holder, position);
        }
    }
}
