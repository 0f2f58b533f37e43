/*
 * Plot notification filter that sets the subclass's small icon on every candidate and keeps only
 * those whose data string the subclass's filter accepts.
 */
package com.evvorix.geofencing;

import com.plotprojects.retail.android.FilterableNotification;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationFilterReceiver extends com.plotprojects.retail.android.NotificationFilterReceiver implements PlotNotificationInterface {

    private static final String TAG = NotificationFilterReceiver.class.getSimpleName();

    public NotificationFilterReceiver() {

    }

    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {

        List<FilterableNotification> notificationsList=new ArrayList<>();
        // The icon is set before filtering, so rejected notifications get it too. The returned
        // list keeps input order and is empty when nothing passes.
        for(FilterableNotification notification:notifications){
            notification.setNotificationSmallIcon(getNotificationIcon());
            if(this.filter(notification.getData(),this.getApplicationContext())){
                notificationsList.add(notification);
            }
        }
        return  notificationsList;
    }



}
