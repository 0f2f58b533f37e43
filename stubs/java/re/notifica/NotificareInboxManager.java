// Stand-in for the Notificare SDK's inbox manager (the SDK is not served by any registry): keeps
// the inbox in the "inbox" table of the project's NotificareDbHelper (the table
// InboxContentProvider serves), one row per inbox item with its notification JSON and read state.
package re.notifica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

public class NotificareInboxManager {

    private static final String TAG = NotificareInboxManager.class.getSimpleName();

    private final NotificareDbHelper dbHelper;

    NotificareInboxManager(Context context) {
        dbHelper = new NotificareDbHelper(context);
    }

    /**
     * Stores the item under its inbox item id (the notification id when it has none), replacing
     * an item stored before under that id.
     */
    public void addItem(NotificareInboxItem item) {
        ContentValues values = new ContentValues();
        String id = item.getItemId() != null ? item.getItemId() : item.getNotification().getNotificationId();
        try {
            values.put(BaseColumns._ID, id);
            values.put(NotificareDbHelper.INBOX_ITEM_ID_COLUMN_NAME, item.getItemId());
            values.put(NotificareDbHelper.INBOX_NOTIFICATION_COLUMN_NAME, item.getNotification().toJSONObject().toString());
            values.put(NotificareDbHelper.INBOX_STATUS_COLUMN_NAME, item.getOpened() ? 1 : 0);
            values.put(NotificareDbHelper.INBOX_TIMESTAMP_COLUMN_NAME, System.currentTimeMillis());
        } catch (JSONException e) {
            Log.w(TAG, "could not store inbox item " + id);
            return;
        }
        dbHelper.getWritableDatabase().insert(NotificareDbHelper.INBOX_TABLE_NAME, null, values);
    }

    /**
     * Marks an unread item as read.
     */
    public void markItem(String inboxItemId) {
        ContentValues values = new ContentValues();
        values.put(NotificareDbHelper.INBOX_STATUS_COLUMN_NAME, 1);
        dbHelper.getWritableDatabase().update(NotificareDbHelper.INBOX_TABLE_NAME, values, NotificareDbHelper.UPDATE_INBOX_WHERE_CLAUSE, new String[]{inboxItemId});
    }

    /**
     * The complete (not partial) notification with this id from the inbox, or null.
     */
    public NotificareNotification findNotification(String notificationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(NotificareDbHelper.INBOX_TABLE_NAME, new String[]{NotificareDbHelper.INBOX_NOTIFICATION_COLUMN_NAME}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject(cursor.getString(0));
                if (notificationId != null && notificationId.equals(json.optString("_id")) && !json.optBoolean("partial", false)) {
                    return new NotificareNotification(json);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "unreadable inbox item");
        } finally {
            cursor.close();
        }
        return null;
    }
}
