package example;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part of Android's context: Robolectric lists bound services among the started ones,
 * so the starts are kept here apart, for the host to run.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    /**
     * Static, because the host reads it without holding this shadow. Concurrent, because the JS
     * thread may start services while the main thread drains the queue.
     */
    public static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        // Queued before super, so every start is kept whatever the default does with it.
        started.add(service);
        return super.startService(service);
    }
}
