/*
 * Runs scheduled GCM Network Manager tasks by their tag; only the passbook relevance update tag is
 * handled, and any other tag reports failure.
 */
package re.notifica.push.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import re.notifica.Notificare;
import re.notifica.NotificarePassbookManager;
import re.notifica.util.Log;

public class TaskService extends GcmTaskService {
    private static final String TAG = TaskService.class.getSimpleName();

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.i(TAG, "Received " + taskParams.getTag() + " with " + taskParams.getExtras());

        switch (taskParams.getTag()) {
            case "re.notifica.task.passbook.RelevanceUpdate":
                return taskRelevanceUpdate(taskParams.getExtras());

            default:
                return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    /**
     * Asks the passbook manager to run its scheduled relevance update and reports success; if
     * Notificare has no passbook manager, the task reports failure. The extras are not read.
     */
    protected int taskRelevanceUpdate(Bundle extras) {
        NotificarePassbookManager manager = Notificare.shared().getPassbookManager();
        if (manager != null) {
            manager.handleScheduledRelevanceUpdate();

            return GcmNetworkManager.RESULT_SUCCESS;
        }

        return GcmNetworkManager.RESULT_FAILURE;
    }
}
