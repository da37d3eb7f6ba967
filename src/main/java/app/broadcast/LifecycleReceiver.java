package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LifecycleOwner;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a {@link ForwardingReceiver} registered while there are listeners
 * or while keepRegistered is set, and hands the data on to the listeners.
 */
public abstract class LifecycleReceiver {

  /**
   * Members must be ChangeListener objects: notifyListeners casts each one, so any other type
   * fails with ClassCastException when notified.
   */
  public final Set listeners = new HashSet();
  public final Context appContext;
  public final LifecycleOwner owner;
  public final IntentFilter filter;
  public ForwardingReceiver receiver = null;
  public volatile boolean keepRegistered = false;

  /**
   * The application context is used for registration when there is one,
   * otherwise the given context.
   */
  public LifecycleReceiver(LifecycleOwner owner,
      IntentFilter filter, Context context) {
    this.owner = owner;
    this.filter = filter;
    Context appcontext = context.getApplicationContext();
    // The same context must later unregister this receiver, so it is fixed here once.
    appContext = (appcontext != null) ? appcontext : context;
  }

  /** Handles incoming intents */
  public abstract void handleIntent(Context context, Intent intent);


  /**
   * Registers the receiver when it is needed and unregisters it when
   * there are no listeners and keepRegistered is false.
   */
  public final void updateRegistration() {
    // The receiver == null check keeps at most one ForwardingReceiver registered at a time,
    // however often this runs.
    if (((keepRegistered || !listeners.isEmpty()) && receiver == null)) {
      receiver = new ForwardingReceiver(this);
      appContext.registerReceiver(receiver, filter);
    }

    // After unregistering, receiver is cleared so a later need registers a new one instead of
    // reusing a dead instance.
    if (!keepRegistered && listeners.isEmpty() && receiver != null) {
      appContext.unregisterReceiver(receiver);
      receiver = null;
    }
  }


  /**
   * Use this to notify all the listeners of an update
   */
  public final synchronized void notifyListeners(final Object newData) {

    /** Get all of the listeners */
    Set copySet = new HashSet(this.listeners);

    /** Iterate through notifying them all of the data that's been changed */
    for (Object listener : copySet) {
      ((ChangeListener) listener).onChange(newData);
    }
  }

}
