/*
 * Adapts the platform broadcast callback to a LifecycleReceiver. Each onReceive call passes its
 * context and intent unchanged to that object's handleIntent.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received broadcast to its {@link LifecycleReceiver}.
 */
public final class ForwardingReceiver extends BroadcastReceiver {
  public final LifecycleReceiver dispatcher;

  public ForwardingReceiver(LifecycleReceiver dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    dispatcher.handleIntent(context, intent);
  }
}
