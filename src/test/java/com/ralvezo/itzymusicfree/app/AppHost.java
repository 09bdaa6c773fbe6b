package com.ralvezo.itzymusicfree.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import radiostub.RadioServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Opens the app's launcher activity in Robolectric and does the part of Android that Robolectric
 * leaves out: it runs the services the app starts and binds (the real classes), runs the main
 * looper and waits for the services' worker threads, serves the stand-in radio server, and acts
 * as the device's media framework for Robolectric's MediaPlayer and MediaMetadataRetriever by
 * reading the WAV files the app plays. Used by the tests and by AppStart. Its shadow
 * AppHost$ManagedDialogs is registered in src/test/resources/robolectric.properties.
 */
public class AppHost {
    /** The port of the stand-in radio server; the track list names http://localhost:8765. */
    static final int RADIO_PORT = 8765;
    /** settle() stops once nothing has happened for this long. */
    private static final long QUIET_MS = 300;
    /** settle() gives up after this long. */
    private static final long TIMEOUT_MS = 15000;

    /** The host of the test that runs now; stop() of an earlier host gives System.err back. */
    private static AppHost current;

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowInstrumentation instrumentation =
            Shadow.extract(ShadowInstrumentation.getInstrumentation());
    private final ShadowApplication shadowApplication = shadowOf(application);
    /** The live services by class name, one instance per class as on a device. */
    private final HashMap<String, ServiceRecord> services = new HashMap<String, ServiceRecord>();
    /** What the media framework read from each data source, by Robolectric's data source key. */
    private final Map<String, WavInfo> media = new ConcurrentHashMap<String, WavInfo>();
    /** The intent of the bindService call that runs now: Robolectric records it as started too. */
    private Intent bindingIntent;
    private ActivityController<? extends Activity> controller;
    private final PrintStream systemErr = System.err;
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /** A service the app started or bound, and what Android keeps about it. */
    private static class ServiceRecord {
        ServiceController<? extends Service> controller;
        Service service;
        /** The result of the first onBind, and the intent it was given. */
        IBinder binder;
        Intent bindIntent;
        /** Started and not stopped since. */
        boolean started;
        /** Had clients at the last check. */
        boolean bound;
        int lastStartId;
        /** The stopSelf id seen at the last check. */
        int seenStopId;
    }

    /**
     * What the media framework read from a source: a WAV's duration and the tags of its LIST/INFO
     * chunk, or a live stream (no duration).
     */
    private static class WavInfo {
        boolean live;
        int durationMs = -1;
        final HashMap<Integer, String> tags = new HashMap<Integer, String>();
    }

    /**
     * Starts the radio server and the media stand-ins, opens the launcher activity named by the
     * manifest (or the activity of the given intent) through create, start, resume and visible,
     * and settles.
     */
    public static AppHost open(Intent intentOrNull) {
        // Restoring the earlier host's System.err first means the new host, which saves System.err
        // when it is constructed, saves the real stream and not the earlier tee.
        if (current != null) current.restoreErr();
        startRadio();
        AppHost host = new AppHost();
        current = host;
        // Autoflush, so each println reaches both the console and the copy that exceptions()
        // reads.
        System.setErr(new PrintStream(new TeeStream(host.systemErr, host.errors), true));
        // Both are installed before the activity is built, so binds and data sources made in
        // onCreate already go through them.
        host.installServices();
        host.installMedia();
        Intent intent = intentOrNull;
        if (intent == null) {
            intent = host.application.getPackageManager().getLaunchIntentForPackage(host.application.getPackageName());
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            host.controller = Robolectric.buildActivity(cls, intent);
            if (!(Shadow.extract(host.controller.get()) instanceof ManagedDialogs)) {
                throw new IllegalStateException("robolectric.properties needs shadows=" + ManagedDialogs.class.getName());
            }
            // setup() runs create, start, postCreate, resume and visible.
            host.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class for " + intent, e);
        }
        return host.settle();
    }

    /**
     * Starts the stand-in radio server once per JVM (a system property remembers it; the system
     * properties also hold the server for setRadioRunning). While the port is held by another
     * server, each open tries again.
     */
    private static void startRadio() {
        // System properties are shared by every class loader in the JVM, unlike this class's
        // static fields, so the server starts once even across test classes.
        if (System.getProperty("apphost.radio.port") != null) return;
        try {
            RadioServer radio = new RadioServer(RADIO_PORT);
            radio.start();
            System.getProperties().put("apphost.radio", radio);
        } catch (BindException e) {
            // The property stays unset, so the next open tries the port again.
            return;
        } catch (IOException e) {
            throw new IllegalStateException("radio server did not start", e);
        }
        System.setProperty("apphost.radio.port", String.valueOf(RADIO_PORT));
    }

    /**
     * Stops the JVM's radio server or starts it again (a test that stops it starts it again
     * after). Called by reflection, as another test class's class loader may have made it.
     */
    static void setRadioRunning(boolean running) throws Exception {
        Object radio = System.getProperties().get("apphost.radio");
        radio.getClass().getMethod(running ? "start" : "stop").invoke(radio);
    }

    // ---- services ----

    /**
     * Puts two tables of its own into Robolectric's instrumentation: bindService then gets the
     * binder of the real service of the intent's class (created when none runs, as
     * BIND_AUTO_CREATE does), and the bind is no longer recorded as a startService.
     */
    private void installServices() {
        // Only getOrDefault runs the real service; a lookup through get() sees just the copied
        // entries.
        HashMap<Intent.FilterComparison, Object> binders = new HashMap<Intent.FilterComparison, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                String className = serviceClassName(intent);
                // An intent with no component gets Robolectric's own behaviour.
                if (className == null) return super.getOrDefault(key, fallback);
                ServiceRecord record = services.get(className);
                if (record == null) record = createService(className, intent);
                // onBind runs once per instance, as on a device; later binds get the first binder.
                if (record.binder == null) {
                    record.bindIntent = new Intent(intent);
                    record.binder = record.service.onBind(record.bindIntent);
                }
                // Marks this exact Intent object so the started list below drops the startService
                // record Robolectric makes for the bind.
                bindingIntent = intent;
                // Robolectric's own entry for this intent, with the binder of the running instance
                shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(application.getPackageName(), className), record.binder);
                return super.getOrDefault(key, fallback);
            }
        };
        // The entries already there are copied across, so setup done before installServices is
        // kept.
        binders.putAll(ReflectionHelpers.<Map<Intent.FilterComparison, Object>>getField(instrumentation, "serviceConnectionDataForIntent"));
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", binders);

        ArrayList<Intent.FilterComparison> started = new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                // Compared by identity, so a real startService with an equal but separate intent
                // is still recorded.
                if (bindingIntent != null && intent.getIntent() == bindingIntent) {
                    bindingIntent = null;
                    // Reports success as if it had been added, so Robolectric sees no difference.
                    return true;
                }
                return super.add(intent);
            }
        };
        started.addAll(ReflectionHelpers.<List<Intent.FilterComparison>>getField(instrumentation, "startedServices"));
        ReflectionHelpers.setField(instrumentation, "startedServices", started);
    }

    /**
     * The service class an intent names: its component's class, a bare or leading-dot class name
     * taken in the app's package. Null without a component (Android refuses implicit intents for
     * services).
     */
    private String serviceClassName(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return null;
        String name = component.getClassName();
        // In package "a.b", ".PlayerService" and "PlayerService" both give "a.b.PlayerService"; a
        // name with dots in it is taken as it stands.
        String pkg = component.getPackageName() == null || component.getPackageName().length() == 0
                ? application.getPackageName() : component.getPackageName();
        if (name.startsWith(".")) return pkg + name;
        if (name.indexOf('.') < 0) return pkg + "." + name;
        return name;
    }

    @SuppressWarnings("unchecked")
    private ServiceRecord createService(String className, Intent intent) {
        ServiceRecord record = new ServiceRecord();
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
            // create() runs onCreate right away, before any onBind or onStartCommand.
            record.controller = Robolectric.buildService(cls, new Intent(intent)).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service class " + className, e);
        }
        record.service = record.controller.get();
        services.put(className, record);
        return record;
    }

    /** Delivers a started intent to onStartCommand of the class's one instance. */
    private void deliver(Intent intent) {
        String className = serviceClassName(intent);
        if (className == null) {
            Log.w("AppHost", "no service answers " + intent);
            return;
        }
        ServiceRecord record = services.get(className);
        // A copy, so changes the caller makes to its intent afterwards do not reach the service.
        Intent copy = new Intent(intent);
        if (record == null) record = createService(className, copy);
        record.started = true;
        // Start ids begin at 1 and grow by one for each delivery, which readStop relies on.
        record.lastStartId++;
        record.service.onStartCommand(copy, 0, record.lastStartId);
    }

    /**
     * Reads the stopSelf calls since the last check. stopSelf(id) stops the service only when id
     * is the last start id delivered (so an IntentService stops once its queue is empty);
     * stopSelf() always stops it.
     */
    private void readStop(ServiceRecord record) {
        ShadowService shadow = shadowOf(record.service);
        // Either stop call may have been used; as start ids only grow, the higher id is the later
        // one.
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        boolean stopped = shadow.isStoppedBySelf();
        if (id != record.seenStopId) {
            record.seenStopId = id;
            // An older id leaves the service running, because intents delivered after it are still
            // queued.
            if (id == record.lastStartId) record.started = false;
        } else if (stopped) {
            record.started = false;
        }
        // Cleared so the same stopSelf() is not read again at the next check.
        if (stopped) ReflectionHelpers.setField(shadow, "selfStopped", false);
    }

    /** Whether a connection bound to the service is still bound. */
    private boolean isBound(ServiceRecord record) {
        if (record.binder == null) return false;
        Map<ServiceConnection, Object> connected =
                ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowApplication.getBoundServiceConnections()) {
            Object data = connected.get(connection);
            // a connection whose onServiceConnected has not run yet counts as bound
            if (data == null || ReflectionHelpers.getField(data, "binderForBindService") == record.binder) return true;
        }
        return false;
    }

    /**
     * Handles stopSelf calls and unbinds: onUnbind when the last client has gone, onDestroy for
     * a service that is neither started nor bound. True if anything happened.
     */
    private boolean reapServices() {
        boolean changed = false;
        ArrayList<ServiceRecord> ended = new ArrayList<ServiceRecord>();
        for (ServiceRecord record : services.values()) {
            readStop(record);
            boolean bound = isBound(record);
            // onUnbind runs once, when the service goes from bound to unbound, not at every check.
            if (record.bound && !bound) {
                record.service.onUnbind(record.bindIntent);
                changed = true;
            }
            record.bound = bound;
            // Collected and removed after the loop, because removing from the map inside the loop
            // would break the iteration.
            if (!record.started && !bound) ended.add(record);
        }
        for (ServiceRecord record : ended) {
            // The map key is the fully qualified class name from serviceClassName, which is the
            // same as getClass().getName().
            services.remove(record.service.getClass().getName());
            record.controller.destroy();
            changed = true;
        }
        return changed;
    }

    /** An IntentService that still has intents to handle on its worker thread. */
    private boolean servicesBusy() {
        for (ServiceRecord record : services.values()) {
            // A started IntentService has not yet seen stopSelf with its last start id, so its
            // worker thread may still post work.
            if (record.service instanceof IntentService && record.started) return true;
        }
        return false;
    }

    /**
     * Runs the main looper, delivers started services and waits for worker threads, until
     * nothing has happened for QUIET_MS (at most TIMEOUT_MS). Does not move the clock.
     */
    public AppHost settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Wall-clock time: the quiet and timeout checks wait for real threads, not for
        // Robolectric's clock.
        long start = System.currentTimeMillis();
        long lastChange = start;
        while (true) {
            boolean changed = false;
            if (!looper.isIdle()) {
                looper.idle();
                changed = true;
            }
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                deliver(intent);
                changed = true;
            }
            if (reapServices()) changed = true;
            long now = System.currentTimeMillis();
            if (changed) {
                lastChange = now;
            } else if (now - lastChange >= QUIET_MS && !servicesBusy()) {
                return this;
            }
            // Checked on every pass, even while things keep changing; it ends with a warning, not
            // an exception, and the test goes on.
            if (now - start > TIMEOUT_MS) {
                Log.w("AppHost", "settle: still busy after " + TIMEOUT_MS + " ms");
                return this;
            }
            if (!changed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return this;
                }
            }
        }
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceRecord record = services.get(cls.getName());
        return record != null ? cls.cast(record.service) : null;
    }

    // ---- media framework ----

    /**
     * Gives Robolectric's media stand-ins what a device's media framework reads from the files:
     * asset descriptors are read where the app hands them over (the data source key of a
     * FileDescriptor), web WAVs are fetched from the server, anything else on the web is a live
     * stream. A source that can't be read gets no media info (setDataSource then fails).
     */
    private void installMedia() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The same descriptor and offset always give the same key, e.g. "fd:12345@0", so a
                // later lookup finds what was registered here.
                String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
                try {
                    FileChannel channel = new FileInputStream(fd).getChannel();
                    // Twelve bytes: "RIFF", the four-byte size, then "WAVE".
                    byte[] header = readAt(channel, offset, 12);
                    if (isWav(header)) {
                        // the RIFF size says how long the file is; the descriptor is not closed here
                        register(key, parseWav(readAt(channel, offset, 8 + le32(header, 4))));
                    }
                } catch (IOException e) {
                    // unreadable: the player gets no media info, as with a broken file
                }
                return key;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String key = ReflectionHelpers.getField(source, "dataSource");
                WavInfo info = media.get(key);
                // A web source not fetched yet is fetched on first use and kept.
                if (info == null && key.startsWith("http")) info = fetch(key);
                // Returning null gives the player no media info, so its setDataSource fails, as
                // with a broken file.
                if (info == null || (info.durationMs < 0 && !info.live)) return null;
                ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(info.durationMs, 0);
                if (info.live) {
                    // a live stream reports no duration (-1, as MediaPlayer does for live content)
                    // and does not end: Robolectric ends playback once no event is left ahead, so
                    // the only event is a no-op as far ahead as it goes
                    mediaInfo.events.clear();
                    // Integer.MAX_VALUE ms is about 24.8 days of playback, so in practice the
                    // stream never ends.
                    mediaInfo.scheduleEventAtOffset(Integer.MAX_VALUE, new ShadowMediaPlayer.MediaEvent() {
                        @Override
                        public void run(MediaPlayer player, ShadowMediaPlayer shadow) {
                        }
                    });
                }
                return mediaInfo;
            }
        });
        // the retriever has no provider: the app's web files are read now
        String[] files = application.getResources().getStringArray(R.array.Audio564902_track_files);
        String[] types = application.getResources().getStringArray(R.array.Audio564902_track_types);
        for (int i = 0; i < files.length; i++) {
            // files and types are parallel arrays: entry i of one goes with entry i of the other.
            if (files[i].startsWith("http") && "AUDIO".equals(types[i])) fetch(files[i]);
        }
    }

    /** Fetches a web source: a WAV gives its duration and tags, anything else is a live stream. */
    private WavInfo fetch(String uri) {
        WavInfo info = new WavInfo();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            try {
                byte[] header = readFully(in, 12);
                if (isWav(header)) {
                    // Four of the counted bytes ("WAVE") are already read, so a size of 36 leaves
                    // 32 to read, 44 bytes in all.
                    byte[] rest = readFully(in, le32(header, 4) - 4);
                    byte[] file = new byte[12 + rest.length];
                    System.arraycopy(header, 0, file, 0, 12);
                    System.arraycopy(rest, 0, file, 12, rest.length);
                    info = parseWav(file);
                } else {
                    // Anything that is not RIFF/WAVE, such as the radio stream, counts as live.
                    // The connection is closed after those 12 bytes.
                    info.live = true;
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed fetch is not registered, so every later lookup tries the server again.
            return null;
        }
        register(uri, info);
        return info;
    }

    private void register(String key, WavInfo info) {
        media.put(key, info);
        // Registered under the same key string as the player's data source, so a retriever given
        // that source finds these tags.
        DataSource source = DataSource.toDataSource(key);
        for (Map.Entry<Integer, String> tag : info.tags.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
    }

    private static byte[] readAt(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            // A positional read leaves the channel's position unchanged. At end of file it stops,
            // and fewer bytes come back.
            if (channel.read(buffer, position + buffer.position()) < 0) break;
        }
        byte[] bytes = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // At end of stream the result is shorter than length; parseWav copes with a short file.
        while (out.size() < length) {
            int n = in.read(buffer, 0, Math.min(buffer.length, length - out.size()));
            if (n < 0) break;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isWav(byte[] header) {
        return header.length >= 12 && "RIFF".equals(ascii(header, 0)) && "WAVE".equals(ascii(header, 8));
    }

    /**
     * Reads a RIFF WAVE file: duration = data size / byte rate of the fmt chunk; the LIST/INFO
     * chunk's INAM, IART, IPRD and ICRD are the title, artist, album and year.
     */
    private static WavInfo parseWav(byte[] file) {
        WavInfo info = new WavInfo();
        long byteRate = 0;
        long dataSize = -1;
        // Chunks start right after the 12-byte RIFF/WAVE header.
        int pos = 12;
        while (pos + 8 <= file.length) {
            String id = ascii(file, pos);
            int size = le32(file, pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id)) {
                // The byte rate is 8 bytes into the fmt body, after format tag (2), channels (2)
                // and sample rate (4); it is masked so it reads as unsigned.
                byteRate = le32(file, body + 8) & 0xffffffffL;
            } else if ("data".equals(id)) {
                dataSize = size & 0xffffffffL;
            } else if ("LIST".equals(id) && "INFO".equals(ascii(file, body))) {
                int p = body + 4;
                // Clamped so a LIST size larger than the file cannot read past its end.
                int end = Math.min(body + size, file.length);
                while (p + 8 <= end) {
                    String tag = ascii(file, p);
                    int length = Math.min(le32(file, p + 4), end - p - 8);
                    int textLength = 0;
                    while (textLength < length && file[p + 8 + textLength] != 0) textLength++;
                    String text = new String(file, p + 8, textLength, StandardCharsets.UTF_8);
                    if ("INAM".equals(tag)) info.tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, text);
                    if ("IART".equals(tag)) info.tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, text);
                    if ("IPRD".equals(tag)) info.tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, text);
                    if ("ICRD".equals(tag)) info.tags.put(MediaMetadataRetriever.METADATA_KEY_YEAR, text);
                    // Like chunks, sub-chunks of odd length carry one pad byte.
                    p += 8 + length + (length & 1);
                }
            }
            // An odd size is followed by one pad byte: a chunk of size 5 puts the next chunk at
            // body + 6.
            pos = body + size + (size & 1);
        }
        if (byteRate > 0 && dataSize >= 0) {
            // Long arithmetic avoids overflow. A data size of 1764000 at 176400 bytes/s (44.1 kHz,
            // stereo, 16-bit) gives 10000 ms.
            info.durationMs = (int) (dataSize * 1000 / byteRate);
            info.tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.durationMs));
        }
        return info;
    }

    private static String ascii(byte[] bytes, int pos) {
        // "" past the end, so any id comparison fails there.
        if (pos + 4 > bytes.length) return "";
        return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
    }

    private static int le32(byte[] bytes, int pos) {
        if (pos + 4 > bytes.length) return 0;
        // Little-endian and signed; callers mask with 0xffffffffL where a size can pass 2^31.
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 3] & 0xff) << 24;
    }

    // ---- the screen ----

    public Audio564902 activity() {
        return (Audio564902) controller.get();
    }

    public View onView(int id) {
        return activity().findViewById(id);
    }

    /** The text of a TextView of the activity. */
    public String text(int id) {
        return String.valueOf(((TextView) onView(id)).getText());
    }

    /** Taps a view, then settles. */
    public AppHost click(int id) {
        onView(id).performClick();
        return settle();
    }

    /** Selects an options menu item, then settles. */
    public AppHost clickMenu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        return settle();
    }

    /** The titles of the playlist rows on screen. */
    public List<String> rows() {
        return rows(R.id.track_row_title);
    }

    /** The texts of one TextView of each playlist row on screen. */
    public List<String> rows(int textId) {
        AbsListView list = list();
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(textId);
            // A row without that view gives "", so the list keeps one entry per row.
            texts.add(text != null ? String.valueOf(text.getText()) : "");
        }
        return texts;
    }

    /** The framework list inside the recycler stand-in. */
    private AbsListView list() {
        return findList((ViewGroup) onView(R.id.recycler));
    }

    private static AbsListView findList(ViewGroup group) {
        if (group instanceof AbsListView) return (AbsListView) group;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            AbsListView found = child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Taps playlist row `row`, then settles. */
    public AppHost clickRow(int row) {
        rowView(row).performClick();
        return settle();
    }

    /** The view of playlist row `row`, scrolled onto the screen when it is not. */
    private View rowView(int row) {
        AbsListView list = list();
        if (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()) {
            // No layout pass runs on its own here, so the list is measured and laid out at its
            // current size to create the rows now on screen.
            list.setSelection(row);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        // Child views are indexed from the first visible row, not from the adapter's start.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /**
     * Long-presses playlist row `row` and, in the context menu dialog that opens, taps the item of
     * group `groupId` for that row (its item id is the row), as a user would; then settles.
     */
    public AppHost contextMenu(int row, int groupId) {
        // Kept so a long press that opens no new dialog can be detected.
        Dialog before = ShadowDialog.getLatestDialog();
        rowView(row).performLongClick();
        // Runs the posted work that shows the context menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == before || !(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            throw new AssertionError("a long press on row " + row + " opened no context menu");
        }
        ListView items = ((AlertDialog) dialog).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            // The group and item ids name the menu entry; the item id is the row's position.
            if (item.getGroupId() == groupId && item.getItemId() == row) {
                items.performItemClick(items.getChildAt(i - items.getFirstVisiblePosition()), i, adapter.getItemId(i));
                return settle();
            }
        }
        throw new AssertionError("the context menu of row " + row + " has no item of group " + groupId);
    }

    /** The dialog shown last, or null. */
    public Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The exceptions and errors logged so far: Log calls with a throwable or at ERROR level, and
     * exception lines printed to System.err (printStackTrace).
     */
    public List<String> exceptions() {
        ArrayList<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log.ERROR and above, which includes ASSERT.
            if (item.throwable != null || item.type >= Log.ERROR) {
                found.add(item.tag + ": " + item.msg + (item.throwable != null ? ": " + item.throwable : ""));
            }
        }
        for (String line : errors.toString().split("\n")) {
            // Matches "Exception in thread ..." and lines such as "java.io.IOException: x" or
            // "Caused by: java.lang.IllegalStateException"; "at ..." stack frames do not match.
            if (line.matches("(Exception in thread .*|\\s*(Caused by: )?([\\w$]+\\.)+[\\w$]*(Exception|Error)(:.*)?)")) {
                found.add(line.trim());
            }
        }
        return found;
    }

    /** Pauses, stops and destroys the activity, then destroys the services that still run. */
    public void stop() {
        // The activity goes first, so its teardown runs while its services still exist.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy; these services get onDestroy without onUnbind.
        for (ServiceRecord record : new ArrayList<ServiceRecord>(services.values())) {
            record.controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        restoreErr();
    }

    private void restoreErr() {
        System.setErr(systemErr);
        // Clears current only when it still points at this host, so an older host's stop leaves a
        // newer host in place.
        if (current == this) current = null;
    }

    /**
     * The managed dialogs of Activity as Android has them: Robolectric's ShadowActivity keeps
     * showDialog's dialogs in a table of its own, runs onPrepareDialog only when it creates the
     * dialog, and so never saves, restores or dismisses them with the activity. This shadow hands
     * showDialog, dismissDialog and removeDialog back to Activity's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Sets ShadowActivity's own field, so its record of the last shown dialog id still
            // works.
            ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }

        /** The managed dialog of that id, from Activity's own table. */
        @Override
        public Dialog getDialogById(int id) {
            android.util.SparseArray<?> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
            Object managed = dialogs != null ? dialogs.get(id) : null;
            return managed != null ? ReflectionHelpers.<Dialog>getField(managed, "mDialog") : null;
        }
    }

    /** Activity's own managed-dialog methods. */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /** Writes to System.err and keeps a copy. */
    private static class TeeStream extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        TeeStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Only the console is flushed; the byte array copy needs no flush.
            first.flush();
        }
    }
}
