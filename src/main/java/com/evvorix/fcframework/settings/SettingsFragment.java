/*
 * Adds a general notifications switch to the push settings list and binds push switches to stored
 * push filters. A filter entry for an item id means that push type is off, so a switch shows as
 * checked when its id is absent. Toggling a switch adds or removes the filter locally, then asks
 * FcmHelper to send the updated filters and ignores the result.
 */
package com.evvorix.fcframework.settings;

import android.widget.CompoundButton;

import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.fcm.FcmHelper;
import com.evvorix.six.person.controller.PersonController;

public class SettingsFragment extends com.evvorix.loyaltyapp.settings.SettingsFragment {

    protected static final String PUSH_ACTION_NOTIFICATIONS = "notifications";

    @Override
    protected void buildPushSettingsList() {
        super.buildPushSettingsList();

        SettingsItem item = new SettingsItem();
        item.name = getResources().getString(R.string.settings_push_notifications);
        // itemType 0 marks the row as a push switch for setListItemViewHolder below, and the id
        // becomes its filter key.
        item.type = 1;
        item.itemType = 0;
        item.id = PUSH_ACTION_NOTIFICATIONS;
        mPushItemsList.add(item);
    }

    @Override
    protected void setListItemViewHolder(final ViewHolder holder, final int position) {
        super.setListItemViewHolder(holder, position);

        final SettingsItem item = mSettingsList.get(position);


        if (item.itemType == 0) {
            // The listener is cleared before setChecked, so restoring the stored state on a
            // recycled holder does not fire the previous listener and rewrite the filters.
            holder.itemSwitch.setOnCheckedChangeListener(null);
            // The logic is inverted: if the filters contain "notifications", that switch is shown
            // unchecked, and if they do not, it is shown checked.
            if (FcmHelper.getPushFilters(getActivity()).contains(item.id))
                holder.itemSwitch.setChecked(false);
            else
                holder.itemSwitch.setChecked(true);

            holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                    if (checked)
                        FcmHelper.removePushFilter(getActivity(), item.id);
                    else
                        FcmHelper.addPushFilter(getActivity(), item.id);

                    // The local filter is changed first so that updateFilters sends the new set.
                    // Both callbacks are empty, so a failed upload leaves the local state as it
                    // is.
                    FcmHelper.getInstance(getActivity()).updateFilters(new PersonController.PutPushMessageControllerListener() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                        }
                    });
                }
            });

        }

    }

}
