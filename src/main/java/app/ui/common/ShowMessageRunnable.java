/*
 * A Runnable that shows a toast when it runs, so a message can be posted to the UI thread; the
 * activity supplies the context, and duration goes straight to Toast.makeText.
 */
package app.ui.common;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a message as a Toast for Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
public final class ShowMessageRunnable implements Runnable {

    public final Activity activity;
    public final String message;
    public final int duration;

    public ShowMessageRunnable(Activity activity, String message, int duration) {
        this.activity = activity;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, duration).show();
    }
}
