/*
 * Runs a callback action in one of four branches, chosen from the action's camera and keyboard
 * flags, its target and whether reply text was set. The camera and keyboard branches hand work to
 * the hosting NotificationActivity and report a pending result at once. The webhook and
 * plain-reply branches report only when the network callbacks answer. A keyboard action opens the
 * keyboard while replyText is null, and a call made after setReplyText sends the text instead.
 * Photo files come from getOutputMediaFileUri, which creates a temp file and wraps it in a
 * FileProvider URI.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

public class Callback extends NotificationAction {

    protected static final String TAG = Callback.class.getSimpleName();

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public Callback(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    private Uri imageUri;
    /**
     * Null until setReplyText is called; while null a keyboard-only action opens the keyboard, and
     * once set the same action falls through to the webhook or plain-reply branch, which sends it
     * as the message.
     */
    private CharSequence replyText;

    public void setReplyText(CharSequence replyText) {
        this.replyText = replyText;
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {

        HashMap<String, Object> payload = new HashMap<>();
        // Camera with possible keyboard
        if (getAction().getCamera() && getAction().getKeyboard()) {
            // Camera together with keyboard uses request code 200 both for startActivityForResult
            // and in the pending result; camera-only uses 100, keyboard-only 300.
            imageUri = getOutputMediaFileUri(Callback.MEDIA_TYPE_IMAGE);
            if (imageUri != null) {
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // On API 16 to 20 the write grant flag covers only the intent's data and clip
                // data, not EXTRA_OUTPUT, so the URI is put into ClipData too; from Lollipop the
                // platform copies EXTRA_OUTPUT into ClipData itself.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    camIntent.setClipData(ClipData.newUri(getActivity().getContentResolver(), "image capture", imageUri));
                }
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                ((NotificationActivity) getActivity()).setImageUri(imageUri);
                getActivity().startActivityForResult(camIntent, 200);
            } else {
                // A null URI means no temp file was made, so the camera is not started and the
                // user sees a toast instead.
                Toast.makeText(getActivity(), R.string.notificare_action_camera_failed, Toast.LENGTH_LONG).show();
            }
            callback.onSuccess(new NotificarePendingResult(getNotification(), 200, getAction()));
        }
        // Camera only
        else if (getAction().getCamera() && !getAction().getKeyboard()) {
            imageUri = getOutputMediaFileUri(Callback.MEDIA_TYPE_IMAGE);
            if (imageUri != null) {
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    camIntent.setClipData(ClipData.newUri(getActivity().getContentResolver(), "image capture", imageUri));
                }
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                ((NotificationActivity) getActivity()).setImageUri(imageUri);
                getActivity().startActivityForResult(camIntent, 100);
            } else {
                Toast.makeText(getActivity(), R.string.notificare_action_camera_failed, Toast.LENGTH_LONG).show();
            }
            callback.onSuccess(new NotificarePendingResult(getNotification(), 100, getAction()));
        }
        // Keyboard only
        else if ((!getAction().getCamera()) && (getAction().getKeyboard()) && (replyText == null)) {
            ((NotificationActivity) getActivity()).openKeyboard();
            // The activity opens the keyboard and the pending result carries code 300; the text
            // can then be supplied through setReplyText before calling again.
            callback.onSuccess(new NotificarePendingResult(getNotification(), 300, getAction()));
        }
        // Webhook
        else if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
            // Reached for any non-camera action with a target that either has no keyboard or
            // already has reply text; for example, a keyboard action with a target and replyText
            // "Yes" posts message "Yes" to the webhook.
            if (replyText != null) {
                payload.put("message", replyText.toString());
            }
            Notificare.shared().callWebhook(getAction().getTarget(), getNotification().getNotificationId(), getAction().getLabel(), payload, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "Webhook called");
                    HashMap<String, Object> payload = new HashMap<>();
                    payload.put("target", getAction().getTarget());
                    Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), payload, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean booleans) {
                            Log.d(TAG, "Webhook called successfully");
                            // Only after both the webhook call and the reply succeed does the
                            // caller see success with code 0; a failure in either step becomes the
                            // generic action-failed error.
                            callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
                        }

                        @Override
                        public void onError(NotificareError notificareError) {
                            Log.e(TAG, "Error calling webhook", notificareError);
                            callback.onError(new NotificareError(R.string.notificare_action_failed));
                        }
                    });
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "Error calling webhook", error);
                    callback.onError(new NotificareError(R.string.notificare_action_failed));
                }
            });
        } else {
            // Keyboard submitted reply
            if (replyText != null) {
                // With no target and no text the payload stays empty, yet a reply is still
                // recorded with the action label.
                payload.put("message", replyText.toString());
            }

            Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), payload, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean booleans) {
                    Log.d(TAG, "Webhook called successfully");
                    callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
                }

                @Override
                public void onError(NotificareError notificareError) {
                    Log.e(TAG, "Error calling webhook", notificareError);
                    callback.onError(new NotificareError(R.string.notificare_action_failed));
                }
            });
        }
        // True is returned by every branch; outcomes, including failures, reach the caller only
        // through the callback.
        return true;
    }

    /**
     * Returns null when getOutputMediaFile returned null or threw IOException; otherwise a content
     * URI under the library's FileProvider authority, which the camera app can write through with
     * the granted permission.
     */
    private static Uri getOutputMediaFileUri(int type) {
        File file = null;
        try {
            file = getOutputMediaFile(type);
        } catch (IOException e) {
            Log.w(TAG, "failed to create image file");
        }
        if (file != null) {
            return FileProvider.getUriForFile(Notificare.shared().getApplicationContext(), Notificare.shared().getContentFileProviderAuthority(), file);
        }
        return null;
    }

    private static File getOutputMediaFile(int type) throws IOException {
        String state = Environment.getExternalStorageState();
        if (state == null) {
            Log.w(TAG, "failed to get external storage");
            return null;
        }
        File mediaStorageDir = Notificare.shared().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Locale.US keeps the timestamp in ASCII digits whatever the device locale, and
        // createTempFile adds a random suffix, so two captures in the same second still get
        // distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        File file = null;
        if (type == MEDIA_TYPE_IMAGE) {
            file = File.createTempFile("IMG_" + timeStamp, ".jpg", mediaStorageDir);
            Log.d(TAG, "saving image to " + file.getAbsolutePath());
        } else if (type == MEDIA_TYPE_VIDEO) {
            file = File.createTempFile("VID_" + timeStamp, ".mp4", mediaStorageDir);
            Log.d(TAG, "saving video to " + file.getAbsolutePath());
        }

        return file;
    }
}
