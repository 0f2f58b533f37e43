/*
 * Builds the settings screen as a RecyclerView of header, switch and system rows.
 * buildSettingsList fills mSettingsList once, during onCreateView, and the nested adapter reads
 * that shared list by position for the row type, the count and the binding. The only row built
 * here is the location switch with id "plot". Its state is read from GeofenceController, and
 * toggling it stores the new state and starts a new PlotProjectController. That controller is kept
 * in a field so that onStop can stop it and permission results can be passed on to it.
 */
package com.evvorix.loyaltyapp.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.loyaltyapp.geofencing.PlotProjectController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.MeasureFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that builds up the settings page
 */
public class SettingsFragment extends BaseFragment {

    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected SettingsListAdapter mAdapter;

    /**
     * Flattened list the adapter indexes directly: adapter position n is element n, headers
     * included.
     */
    protected ArrayList<SettingsItem> mSettingsList;
    /**
     * Rows placed under the push header; buildSettingsList adds that header only when this list is
     * non-empty.
     */
    protected ArrayList<SettingsItem> mPushItemsList;
    protected ArrayList<SettingsItem> mLocationItemsList;

    /**
     * Stays null until the location switch is first toggled, which is why onStop and
     * onRequestPermissionsResult check it before use.
     */
    protected PlotProjectController mPlotProjectController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_settings_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_settings_progressbar);

        //Set up recyclerview
        mAdapter = new SettingsListAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Building the list after setAdapter still works because getItemCount and the bind methods
        // read mSettingsList on each call, and getItemCount returns 0 while the field is null.
        buildSettingsList();

        // The list is filled synchronously above, so the progress bar can be hidden straight away.
        mProgressBar.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    protected void onScreenViewEvent() {
        // The screen-view event carries one custom dimension, screenCategory1, together with the
        // settings screen string resource.
        HashMap<String, String> customDimensions = new HashMap<>();
        customDimensions.put("screenCategory1", "Instellingen");
        MeasureFactory.screenView(getActivity(), R.string.ga_settings, customDimensions);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops only the most recently created controller; if the switch was never toggled there
        // is nothing to stop.
        if (mPlotProjectController != null) {
            mPlotProjectController.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location permission asked for by the switch's PlotProjectController.
        if (mPlotProjectController != null) {
            // With no controller yet, the permission result is dropped.
            mPlotProjectController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Build push item list
     */
    protected void buildPushSettingsList() {
        // Left empty, so by default the settings list gets no push header and no push rows.
        mPushItemsList = new ArrayList<>();
    }

    /**
     * Build location item list
     */
    protected void buildLocationSettingsList() {
        mLocationItemsList = new ArrayList<>();

        //Enable/disable Location Based Notifications (Plot)
        SettingsItem item = new SettingsItem();
        item.name = getResources().getString(R.string.la_settings_location_item);
        item.type = SettingsItem.Type.ITEM;
        item.itemType = SettingsItem.ItemType.LOCATION;
        // setListItemViewHolder matches this id to attach the switch state and toggle behaviour; a
        // row with any other id gets only its label.
        item.id = "plot";

        mLocationItemsList.add(item);
    }

    /**
     * Build the Settings item list
     */
    protected void buildSettingsList() {
        // Both sublists must exist before merging, and mLocationItemsList is added without a null
        // check, so an override of buildLocationSettingsList must leave it non-null. For example,
        // one push item gives [push header, push item, location item]; no push items gives just
        // [location item].
        buildPushSettingsList();
        buildLocationSettingsList();

        mSettingsList = new ArrayList<>();

        if (mPushItemsList != null && mPushItemsList.size() > 0) {
            SettingsItem item = new SettingsItem();
            item.name = getResources().getString(R.string.la_settings_push_header);
            item.type = SettingsItem.Type.HEADER;

            mSettingsList.add(item);
            mSettingsList.addAll(mPushItemsList);
        }
        mSettingsList.addAll(mLocationItemsList);
    }

    /**
     * List view adapter to convert settings array to a view
     */
    protected class SettingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_SYSTEM_ITEM = 2;

        @Override
        public int getItemViewType(int position) {
            int type;
            // Maps the item's Type constant to an adapter view type one by one; an unknown type
            // yields -1.
            SettingsItem item = mSettingsList.get(position);

            switch (item.type) {
                case SettingsItem.Type.HEADER:
                    type = VIEW_TYPE_HEADER;
                    break;

                case SettingsItem.Type.ITEM:
                    type = VIEW_TYPE_ITEM;
                    break;

                case SettingsItem.Type.SYSTEM:
                    type = VIEW_TYPE_SYSTEM_ITEM;
                    break;

                default:
                    type = -1;
                    break;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder holder;

            // Each view type inflates its own layout and creates the holder class that
            // onBindViewHolder later casts to for that same type.
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item_header, parent, false);
                    holder = new HeaderViewHolder(v);
                    break;

                case VIEW_TYPE_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);
                    holder = new ViewHolder(v);
                    break;

                case VIEW_TYPE_SYSTEM_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item_system, parent, false);
                    holder = new SystemViewHolder(v);
                    break;

                default:
                    holder = null;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the item at this position, so each cast matches the
            // holder class created for that type; other types are bound with nothing.
            int type = getItemViewType(position);

            switch (type) {
                case VIEW_TYPE_ITEM:
                    setListItemViewHolder((ViewHolder) holder, position);
                    break;

                case VIEW_TYPE_HEADER:
                    setListItemHeaderViewHolder((HeaderViewHolder) holder, position);
                    break;

                case VIEW_TYPE_SYSTEM_ITEM:
                    setListItemSystemViewHolder((SystemViewHolder) holder, position);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Guards against a call before buildSettingsList has created the list.
            return mSettingsList == null ? 0 : mSettingsList.size();
        }
    }

    /**
     * Define a settings item for the array list
     */
    public class SettingsItem {
        /**
         * Type picks the row layout and holder, while ItemType picks which analytics event a
         * switch toggle logs.
         */
        public class Type {
            public static final int HEADER = 0;
            public static final int ITEM = 1;
            public static final int SYSTEM = 2;
        }

        public class ItemType {
            public static final int PUSH = 0;
            public static final int LOCATION = 1;
        }

        public int itemType;
        public int type;

        public String name;
        public String id;
    }

    /**
     * Set viewholder data for a settings item
     *
     * @param holder viewholder
     * @param position array item position
     */
    protected void setListItemHeaderViewHolder(HeaderViewHolder holder, int position) {
        SettingsItem item = mSettingsList.get(position);
        // Header rows show only the item's name.
        holder.title.setText(item.name);
    }

    /**
     * Set viewholder data for a settings item
     *
     * @param holder viewholder
     * @param position array item position
     */
    protected void setListItemViewHolder(ViewHolder holder, int position) {
        final SettingsItem item = mSettingsList.get(position);
        // Every switch row gets its label, but only the "plot" row gets a stored state and a
        // listener.
        holder.itemSwitch.setText(item.name);

        if (item.id.equals("plot")) {
            // The stored state is applied before this row's listener is attached, and after a
            // reused row's listener is cleared, so restoring it runs no listener. Checked means
            // not disabled by the user.
            holder.itemSwitch.setOnCheckedChangeListener(null);
            if (GeofenceController.getUserDisabled(getActivity())) {
                holder.itemSwitch.setChecked(false);
            }
            else {
                holder.itemSwitch.setChecked(true);
            }

            holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The analytics event is picked by item.itemType; the stored state is then
                    // written the same way for every type.
                    switch(item.itemType) {
                        case SettingsItem.ItemType.PUSH:
                            MeasureFactory.uiInteraction(getContext(),
                                    MeasureFactory.UI_INTERACTION_TYPE_SWITCH,
                                    R.string.ga_settings_location_switch,
                                    getString(R.string.ga_category_settings),
                                    getString(R.string.ga_action_switch_button),
                                    getString(R.string.ga_label_updates_biertegoed_saldo));
                            break;

                        case SettingsItem.ItemType.LOCATION:
                            MeasureFactory.uiInteraction(getContext(),
                                    MeasureFactory.UI_INTERACTION_TYPE_SWITCH,
                                    R.string.ga_settings_push_switch,
                                    getString(R.string.ga_category_settings),
                                    getString(R.string.ga_action_switch_button),
                                    getString(R.string.ga_label_locationbased_notifications));
                            break;
                        default:
                            Log.e(SettingsFragment.class.getSimpleName(), "Unknown itemtype can't set Measures event");
                            break;
                    }
                    // Stores the inverse of the switch: turning it off saves user-disabled as
                    // true, which the bind step above reads back as unchecked.
                    GeofenceController.setUserDisabled(getActivity(), !isChecked);

                    // Every toggle replaces the field with a newly initialised controller, so
                    // onStop and permission results act on the latest one. Its ready callback does
                    // nothing.
                    mPlotProjectController = new PlotProjectController();
                    mPlotProjectController.init(new PlotProjectController.InitialiseCallback() {
                        @Override
                        public void onReady() {
                            //Nothing to do when we are done.
                        }
                    }, getActivity());
                }
            });
        }
    }

    /**
     * Set viewholder data for a settings item
     *
     * @param holder viewholder
     * @param position array item position
     */
    protected void setListItemSystemViewHolder(SystemViewHolder holder, int position) {
        // Nothing for the moment
    }

    /**
     * Defines how a simple viewholder with one title field should work
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        /**
         * Create the new view holder
         *
         * @param view view for the listitem
         */
        public HeaderViewHolder(View view) {
            super(view);

            // The header layout must contain this TextView.
            title = (TextView) view.findViewById(R.id.la_settings_list_item_header_title);
        }
    }

    /**
     * Defines how the simple viewholder with a switch title field should work
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public SwitchCompat itemSwitch;

        /**
         * Create the new view holder
         *
         * @param view view for the listitem
         */
        public ViewHolder(View view) {
            super(view);

            // The switch shows the row's label as its own text, so the row needs no separate title
            // view.
            itemSwitch = (SwitchCompat) view.findViewById(R.id.la_settings_list_item_switch);
        }
    }

    /**
     * Defines how the system viewholder should work
     */
    public class SystemViewHolder extends RecyclerView.ViewHolder {
        private Button mSystemButton;

        /**
         * Create the new view holder
         *
         * @param view view for the listitem
         */
        public SystemViewHolder(View view) {
            super(view);

            mSystemButton = (Button) view.findViewById(R.id.la_settings_list_item_button);
        }

        /**
         * Lets code outside the holder set the label of its private button.
         */
        public void setButtonText(String name) {
            mSystemButton.setText(name);
        }

        /**
         * Lets code outside the holder attach the action of its private button.
         */
        public void setClickListener(View.OnClickListener listener) {
            mSystemButton.setOnClickListener(listener);
        }
    }
}
