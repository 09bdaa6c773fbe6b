// Stand-in for the Android support library's LocalBroadcastManager: delivers broadcasts inside
// this process, matching them with the framework's IntentFilter.match and running the receivers
// on the main thread through a framework Handler.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {

    /** A registered receiver with its filter; dead once unregistered. */
    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final ArrayList<Registration> registrations = new ArrayList<Registration>();

    /** The one manager of the application that this context belongs to. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            Context appContext = context.getApplicationContext();
            // A different application context gets a fresh manager with no receivers; the support
            // library keeps its first instance for the whole process.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver. Broadcasts already sent but not yet delivered
     * no longer reach it.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver registered now whose filter matches it; they get it on
     * the main thread, in registration order. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<Registration> matched = new ArrayList<Registration>();
        synchronized (registrations) {
            for (int i = 0; i < registrations.size(); i++) {
                Registration registration = registrations.get(i);
                int match = registration.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) matched.add(registration);
            }
        }
        if (matched.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < matched.size(); i++) {
                    Registration registration = matched.get(i);
                    boolean dead;
                    synchronized (registrations) {
                        dead = registration.dead;
                    }
                    if (!dead) registration.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
