// Stand-in for the Notificare SDK's notification screen (the SDK is not served by any registry):
// shows an opened notification's title and message with a button per action. A button runs the
// action's handler, the class in re.notifica.action named by the action type. A camera action
// comes back here with the picture, a keyboard action opens the reply field; the reply then goes
// to the Callback handler.
package re.notifica.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.action.Callback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

public class NotificationActivity extends Activity {

    private static final String TAG = NotificationActivity.class.getSimpleName();

    private NotificareNotification notification;
    private NotificareAction pendingAction;
    private Uri imageUri;
    private EditText replyText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Notificare.shared().getAllowOrientationChange()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        notification = getIntent().getParcelableExtra("re.notifica.intent.extra.Notification");
        if (notification == null) {
            finish();
            return;
        }
        setContentView(R.layout.notificare_notification);
        if (notification.getTitle() != null) {
            ((TextView) findViewById(R.id.notificare_title)).setText(notification.getTitle());
        }
        ((TextView) findViewById(R.id.notificare_message)).setText(notification.getMessage());
        replyText = findViewById(R.id.notificare_reply);
        sendButton = findViewById(R.id.notificare_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });
        LinearLayout actions = findViewById(R.id.notificare_actions);
        for (final NotificareAction action : notification.getActions()) {
            Button button = new Button(this);
            button.setText(action.getLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runAction(action);
                }
            });
            actions.addView(button);
        }
    }

    private void runAction(NotificareAction action) {
        pendingAction = action;
        NotificationAction handler;
        try {
            handler = (NotificationAction) Class.forName(action.getType())
                    .getConstructor(Activity.class, NotificareNotification.class, NotificareAction.class)
                    .newInstance(this, notification, action);
        } catch (Exception e) {
            Log.e(TAG, "no handler for action type " + action.getType(), e);
            Toast.makeText(this, R.string.notificare_action_failed, Toast.LENGTH_LONG).show();
            return;
        }
        handler.handleAction(new NotificareCallback<NotificarePendingResult>() {
            @Override
            public void onSuccess(NotificarePendingResult result) {
                if (result.getRequestCode() == 0) {
                    finish();
                }
            }

            @Override
            public void onError(NotificareError error) {
                Toast.makeText(NotificationActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void openKeyboard() {
        replyText.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        replyText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.showSoftInput(replyText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Camera results: 100 (picture only) sends the reply with the picture, 200 (picture and text)
     * asks for the text first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || pendingAction == null) {
            return;
        }
        if (requestCode == 100) {
            sendReply();
        } else if (requestCode == 200) {
            openKeyboard();
        }
    }

    private void sendReply() {
        final String text = replyText.getText().toString();
        if (imageUri == null) {
            Callback callback = new Callback(this, notification, pendingAction);
            callback.setReplyText(text);
            callback.handleAction(new NotificareCallback<NotificarePendingResult>() {
                @Override
                public void onSuccess(NotificarePendingResult result) {
                    finish();
                }

                @Override
                public void onError(NotificareError error) {
                    Toast.makeText(NotificationActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("media", imageUri.toString());
        if (text.length() > 0) {
            payload.put("message", text);
        }
        Notificare.shared().createReply(notification.getNotificationId(), pendingAction.getLabel(), payload, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                finish();
            }

            @Override
            public void onError(NotificareError error) {
                Toast.makeText(NotificationActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
