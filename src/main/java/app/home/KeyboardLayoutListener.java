/*
 * Tracks soft-keyboard visibility on each global layout pass by comparing the root view height
 * with the visible window frame, and counts a gap of 148 dp or more as shown. Only a change of
 * state calls readInputs(), with listener cast to HomeActivity.
 */
package app.home;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.weldavik.lmc.home.HomeActivity;

import app.login.LoginListener;

public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Rect visibleFrame;

    public final View view;

    public boolean layoutShown;

    public final LoginListener listener;

    public KeyboardLayoutListener(HomeActivity activity, View view, LoginListener listener) {
        this.view = view;
        this.listener = listener;
        visibleFrame = new Rect();
    }

    @Override
    public void onGlobalLayout() {

        DisplayMetrics metrics = view.getResources().getDisplayMetrics();

        //148dp
        int heightThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, metrics);

        //Set visible frame for current
        view.getWindowVisibleDisplayFrame(visibleFrame);

        // Example: a 2000 px root and a frame from top 0 to bottom 1200 leave 800 px, which is
        // above 148 dp (444 px at density 3), so the keyboard counts as shown.
        int currentHeightDifference = view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);

        boolean isVisible = currentHeightDifference >= heightThreshold;

        if (isVisible == layoutShown) {
            return;
        }

        //Set visibility and update inputs
        layoutShown = isVisible;
        ((HomeActivity) listener).readInputs();
    }
}
