/*
 * Checks three things about LifecycleReceiver: it keeps one broadcast receiver registered only
 * while keepRegistered is set or listeners exist, it forwards broadcasts to handleIntent, and it
 * hands notifyListeners data to every listener. Recorder records each delivered action in seen.
 */
package app.broadcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleReceiverTest {

    private static final String ACTION = "com.weldavik.BenefitsCompass.CHANGED";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> seen = new ArrayList<>();

    private final class Recorder extends LifecycleReceiver {
        Recorder(ComponentActivity owner) {
            super(owner, new IntentFilter(ACTION), owner);
        }

        @Override
        public void handleIntent(Context context, Intent intent) {
            seen.add(intent.getAction());
        }
    }

    private int registered() {
        // Counts the receivers the shadow application holds for the action, which shows whether
        // registration really happened.
        return shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size();
    }

    private void send() {
        app.sendBroadcast(new Intent(ACTION));
        // Broadcasts are delivered through the main looper, so it is idled before seen is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsOneReceiverWhileNeededAndForwardsBroadcasts() {
        Recorder receiver = new Recorder(Robolectric.buildActivity(ComponentActivity.class).setup().get());
        // Neither keepRegistered nor any listener is set yet, so no receiver is created.
        receiver.updateRegistration();
        assertNull(receiver.receiver);

        receiver.keepRegistered = true;
        receiver.updateRegistration();
        ForwardingReceiver forwarding = receiver.receiver;
        receiver.listeners.add((ChangeListener) seen::add);
        // With keepRegistered cleared but one listener still present, the same ForwardingReceiver
        // stays registered and is not replaced.
        receiver.keepRegistered = false;
        receiver.updateRegistration();
        assertSame(forwarding, receiver.receiver);
        assertEquals(1, registered());
        send();
        assertEquals(List.of(ACTION), seen);

        receiver.listeners.clear();
        // With no listeners and no keepRegistered, the receiver is unregistered, so the next
        // broadcast adds nothing to seen.
        receiver.updateRegistration();
        assertNull(receiver.receiver);
        assertEquals(0, registered());
        send();
        assertEquals(1, seen.size());
    }

    @Test
    public void notifyListenersHandsDataToEachListener() {
        Recorder receiver = new Recorder(Robolectric.buildActivity(ComponentActivity.class).setup().get());
        receiver.listeners.add((ChangeListener) seen::add);
        receiver.listeners.add((ChangeListener) data -> seen.add("second " + data));
        receiver.notifyListeners("plan");
        // Both listeners get the same argument, and removing plan first lets the check pass
        // whatever order the calls ran in.
        assertEquals(2, seen.size());
        assertTrue(seen.remove("plan"));
        assertEquals(List.of("second plan"), seen);
    }
}
