/*
 * Click handler that finishes the given DetailActivity, closing that screen whenever the view it
 * is set on is clicked.
 */
package app.ui.listeners;

import android.view.View;

import com.weldavik.lmc.detail.DetailActivity;

public final class DetailBackClickListener implements View.OnClickListener {

    public final DetailActivity activity;

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    public DetailBackClickListener(DetailActivity activity) {
        this.activity = activity;
    }
}
