/*
 * Builds an update manager for the activity and a listener. Given update info, the listener starts
 * the immediate update flow when an update is available and allowed. Nothing here fetches the
 * info, so the flow starts only after a caller attaches updateInfoListener to an update-info
 * request.
 */
package update;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.weldavik.lmc.home.HomeActivity;

/**
 * Asks the update service for an update; an immediate one that is available starts its flow with
 * request code 101, whose result HomeActivity.onActivityResult reads.
 */
public final class AppUpdateChecker {

    public AppUpdateManager appUpdateManager;
    public final OnSuccessListener<AppUpdateInfo> updateInfoListener;

    public AppUpdateChecker(final HomeActivity activity) {
        appUpdateManager = AppUpdateManagerFactory.create(activity);
        updateInfoListener = new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                // Both conditions must hold, so an available update that does not allow the
                // immediate type is ignored.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                info, AppUpdateType.IMMEDIATE, activity, 101);
                    } catch (IntentSender.SendIntentException e) {
                        // A failed launch is only logged, and the app carries on without updating.
                        e.printStackTrace();
                    }
                }
            }
        };
    }
}
