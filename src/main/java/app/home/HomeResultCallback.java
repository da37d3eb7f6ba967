/*
 * Activity-result callback that starts a fresh HomeActivity only when the result code is
 * RESULT_OK; any other code, such as a cancel, does nothing. The raw interface passes Object, so
 * the cast throws ClassCastException for a non-ActivityResult value.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeResultCallback implements ActivityResultCallback {

    public final HomeActivity activity;

    @Override
    public void onActivityResult(Object arg0) {
        ActivityResult result = (ActivityResult) arg0;
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.startActivity(new Intent(activity, HomeActivity.class));
        }
    }

    public HomeResultCallback(HomeActivity activity) {
        this.activity = activity;
    }
}
