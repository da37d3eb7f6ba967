/*
 * A base activity that only carries session fields for subclasses to share; nothing here sets or
 * reads them.
 */
package session;

import android.app.ProgressDialog;

import base.BaseActivity;

import java.util.Timer;

/**
 * Holds the state of a portal session: the progress dialog shown while it logs in, whether it is
 * logged in or timed out, and the timer that stops waiting for an automatic login.
 */
public class SessionActivity extends BaseActivity {

    public ProgressDialog progressDialog;
    public boolean isLoggedIn;
    public boolean isSessionTimedOut;
    public Timer sessionTimer;
}
