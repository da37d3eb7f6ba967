/*
 * Hosts one of two fragments under a toolbar, chosen by the boolean extra isSettingsOpened. With
 * the extra set, it shows a FingerprintSettingsFragment that is given the userID extra. Otherwise
 * it shows a WebViewFragment that is given the url and cookies extras. The fragment is added under
 * a tag only on first creation. In the web case, a back press first steps back through the WebView
 * history before using the default back handling, and any exception there finishes the activity.
 */
package com.weldavik.lmc.detail;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weldavik.BenefitsCompass.R;

import base.BaseActivity;

import app.ui.listeners.DetailBackClickListener;
import app.ui.listeners.FingerprintSettingsFragment;
import app.ui.listeners.WebViewFragment;

/**
 *
 * This activity includes only toolbar, the whole content is derived from
 * the fragments
 */
public class DetailActivity extends BaseActivity {

  public boolean settingsOpened;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
    getDelegate().setSupportActionBar(myChildToolbar);

    // Defaults to false when the extra is missing, which selects the web view branch.
    settingsOpened = getIntent().getBooleanExtra("isSettingsOpened", false);


    ImageView closeIcon = (ImageView) findViewById(R.id.imgClose);
    closeIcon.setOnClickListener(new DetailBackClickListener(this));
    Fragment fragment;
    String fragmentTag;
    // The fragment and its arguments are built on every create, but they are only added below when
    // there is no saved state.
    if (settingsOpened) {
      String userId = getIntent().getStringExtra("userID");
      Bundle arguments = new Bundle();
      arguments.putString("userID", userId);
      fragment = new FingerprintSettingsFragment();
      fragment.setArguments(arguments);
      fragmentTag = "settings";
    } else {

      /** Get the url and cookies */
      String url = getIntent().getStringExtra("url");
      String cookies = getIntent().getStringExtra("cookies");
      Bundle arguments = new Bundle();
      arguments.putString("url", url);
      arguments.putString("cookies", cookies);
      fragment = new WebViewFragment();
      fragment.setArguments(arguments);
      fragmentTag = "webView";
    }

    // A re-created activity gets its fragment back from the saved state.
    if (savedInstanceState == null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.add(R.id.fragmentContainer, fragment, fragmentTag);
      ft.commit();
    }
  }

  @Override
  public void onBackPressed() {
    if (settingsOpened) {
      getOnBackPressedDispatcher().onBackPressed();
    } else {
      try {
        // Looked up by the webView tag set in onCreate. The cast throws if a fragment of another
        // type holds that tag, and the catch below turns that into finish().
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("webView");
        if (fragment != null) {
          WebView webView = fragment.webView;
          // A null field or an empty history falls through to the dispatcher's default back
          // handling.
          if (webView != null && webView.canGoBack()) {
            webView.goBack();
          } else {
            getOnBackPressedDispatcher().onBackPressed();
          }

        } else {
          getOnBackPressedDispatcher().onBackPressed();
        }
      } catch (Exception e) {
        e.printStackTrace();
        finish();
      }
    }
  }


}
