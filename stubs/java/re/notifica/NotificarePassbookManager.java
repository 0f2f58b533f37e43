// Stand-in for the Notificare SDK's pass manager (the SDK is not served by any registry). The
// passes are those kept on the device in the "passes" table of NotificareDbHelper (the pass server
// that fills it is not rebuilt). It works out which passes are relevant at the device's location
// or near a beacon and tells the app's intent receiver when a pass becomes or stops being
// relevant; it shows a pass by its web address.
package re.notifica;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.util.Log;

public class NotificarePassbookManager {

    private static final String TAG = NotificarePassbookManager.class.getSimpleName();

    private final Context context;
    private final Map<String, Passbook> passes = new LinkedHashMap<>();
    private final Set<String> relevant = new HashSet<>();
    private final Set<String> dismissed = new HashSet<>();

    NotificarePassbookManager(Context context) {
        this.context = context;
        refresh();
    }

    public static boolean isNotificarePassbook(NotificareNotification notification) {
        return NotificareNotification.TYPE_PASSBOOK.equals(notification.getType());
    }

    /**
     * Reloads the passes that are not voided from the device's pass table.
     */
    public void refresh() {
        passes.clear();
        SQLiteDatabase db = new NotificareDbHelper(context).getReadableDatabase();
        Cursor cursor = db.query(NotificareDbHelper.PASSES_TABLE_NAME, new String[]{NotificareDbHelper.PASSES_PASS_JSON_COLUMN_NAME},
                NotificareDbHelper.PASSES_VOIDED_COLUMN_NAME + " IS NULL OR " + NotificareDbHelper.PASSES_VOIDED_COLUMN_NAME + "=?", new String[]{"0"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    Passbook pass = new Passbook(new JSONObject(cursor.getString(0)));
                    passes.put(pass.getSerialNumber(), pass);
                } catch (JSONException e) {
                    Log.w(TAG, "skipping unreadable pass");
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
    }

    public void handleScheduledRelevanceUpdate() {
        updateRelevantPasses();
    }

    public void open(String passId) {
        Passbook pass = passes.get(passId);
        if (pass != null) {
            launchViewer(pass);
        } else {
            Log.w(TAG, "no pass " + passId + " on this device");
        }
    }

    public void launchViewer(Passbook passbook) {
        if (passbook.getUrl() == null) {
            Log.w(TAG, "pass " + passbook.getSerialNumber() + " has no address to show it");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(passbook.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The user dismissed the relevance notification: it is not shown again while the pass stays
     * relevant.
     */
    public void onNotificationDeleted(Passbook passbook) {
        dismissed.add(passbook.getSerialNumber());
    }

    public void updateRelevantPasses() {
        Location location = Notificare.shared().getCurrentLocation();
        for (Passbook pass : passes.values()) {
            setRelevant(pass, location != null && pass.isRelevantAt(location));
        }
    }

    public void updateRelevantPasses(Location location) {
        for (Passbook pass : passes.values()) {
            setRelevant(pass, pass.isRelevantAt(location));
        }
    }

    public void updateRelevantPasses(NotificareBeacon beacon) {
        for (Passbook pass : passes.values()) {
            if (pass.isRelevantFor(beacon.getMajor(), beacon.getMinor())) {
                setRelevant(pass, true);
            }
        }
    }

    private void setRelevant(Passbook pass, boolean isRelevant) {
        String serial = pass.getSerialNumber();
        if (isRelevant && relevant.add(serial) && !dismissed.contains(serial)) {
            Notificare.shared().sendToIntentReceiver(new Intent("re.notifica.intent.action.PassbookRelevanceStarted").putExtra("re.notifica.intent.extra.Passbook", pass));
        } else if (!isRelevant && relevant.remove(serial)) {
            dismissed.remove(serial);
            Notificare.shared().sendToIntentReceiver(new Intent("re.notifica.intent.action.PassbookRelevanceEnded").putExtra("re.notifica.intent.extra.Passbook", pass));
        }
    }
}
