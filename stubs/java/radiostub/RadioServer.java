package radiostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the Shoutcast radio / web server that the app's track list points at
 * (http://localhost:8765/...), so the app can be run and tested on this machine without one.
 * JDK HttpServer only. It serves:
 * <ul>
 * <li>/music/sample.wav: a web audio file, a generated tone WAV with INFO tags;</li>
 * <li>/radio.m3u: the station's playlist file, naming /stream;</li>
 * <li>/stream: the live stream (silent MP3 frames while the client stays connected), counting
 *     its listeners;</li>
 * <li>/7.html: the Shoutcast v1 status line, computed from the server's own state;</li>
 * <li>/page.html: a tiny web page (a download that answers text/html).</li>
 * </ul>
 * Anything else is 404. Run it alone with {@link #main}, on the port of the system property
 * radio.port (default 8765).
 */
public class RadioServer {
    public static final int DEFAULT_PORT = 8765;
    /** The configured listener limit (MAXLISTENERS). */
    public static final int MAX_LISTENERS = 32;
    /** The stream's bitrate in kbit/s (BITRATE). */
    public static final int BITRATE = 128;
    /** SONGTITLE; it holds a comma on purpose, as real titles may. */
    public static final String SONG_TITLE = "Test Song, Live";
    /** The web file's sample rate; 8-bit mono. */
    private static final int SAMPLE_RATE = 8000;
    /** Time between two writes of the stream. */
    private static final long STREAM_INTERVAL_MS = 100;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean started;
    /** Listener counts; guarded by this. */
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    public RadioServer(int port) {
        this.port = port;
    }

    /** Starts serving on localhost's port. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new Handler());
        // Each connected stream holds a thread, so the pool grows as needed and 7.html is not
        // kept waiting behind a stream.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        started = true;
        server.start();
    }

    /** Stops serving and drops the connected listeners. */
    public synchronized void stop() {
        started = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The body of /7.html: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    synchronized String statusLine() {
        // STREAMSTATUS is 1 whenever this server runs; on Shoutcast it tells whether a source
        // feeds the stream.
        return currentListeners + "," + (started ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE;
    }

    private synchronized void listenerConnected(String address) {
        currentListeners++;
        if (currentListeners > peakListeners) peakListeners = currentListeners;
        listenerAddresses.add(address);
    }

    private synchronized void listenerDisconnected() {
        currentListeners--;
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if ("/music/sample.wav".equals(path)) {
                    send(exchange, "audio/wav", createWav("Sample Song", "Web Artist", "Web Album", "2023"));
                } else if ("/radio.m3u".equals(path)) {
                    send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Local Radio Live\nhttp://localhost:" + port + "/stream\n")
                            .getBytes(StandardCharsets.UTF_8));
                } else if ("/stream".equals(path)) {
                    stream(exchange);
                } else if ("/7.html".equals(path)) {
                    send(exchange, "text/html; charset=utf-8", ("<html><body>" + statusLine() + "</body></html>")
                            .getBytes(StandardCharsets.UTF_8));
                } else if ("/page.html".equals(path)) {
                    send(exchange, "text/html; charset=utf-8", "<html><body><p>Not an audio file.</p></body></html>"
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Writes silent MP3 frames every STREAM_INTERVAL_MS until the client goes or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        // A request's Icy-MetaData header is ignored: no icy-metaint and no in-stream titles,
        // where Shoutcast interleaves them when asked.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Local Radio");
        exchange.getResponseHeaders().set("icy-genre", "Test");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-pub", "0");
        // Length 0 makes the JDK send the body chunked under an HTTP status line; a Shoutcast v1
        // server answers "ICY 200 OK" and does not chunk.
        exchange.sendResponseHeaders(200, 0);
        // Connections beyond MAX_LISTENERS are still served here; Shoutcast turns them away.
        listenerConnected(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = silentFrames();
            while (started) {
                out.write(chunk);
                out.flush();
                Thread.sleep(STREAM_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The client disconnected or the server is stopping.
        } finally {
            listenerDisconnected();
        }
    }

    /**
     * About STREAM_INTERVAL_MS of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono,
     * 417 bytes each, whose side information is all zero (no audio data).
     */
    private static byte[] silentFrames() {
        int frameLength = 144 * BITRATE * 1000 / 44100;
        int frames = (int)((BITRATE * 1000 / 8) * STREAM_INTERVAL_MS / 1000 / frameLength) + 1;
        byte[] bytes = new byte[frames * frameLength];
        for (int i = 0; i < frames; i++) {
            int offset = i * frameLength;
            bytes[offset] = (byte)0xFF;
            bytes[offset + 1] = (byte)0xFB;
            bytes[offset + 2] = (byte)0x90;
            bytes[offset + 3] = (byte)0xC0;
        }
        return bytes;
    }

    /** A WAV file (8 kHz, 8-bit, mono) of a 2 s 440 Hz tone with a LIST/INFO chunk of tags. */
    static byte[] createWav(String title, String artist, String album, String year) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeAscii(info, "INFO");
        writeInfoField(info, "INAM", title);
        writeInfoField(info, "IART", artist);
        writeInfoField(info, "IPRD", album);
        writeInfoField(info, "ICRD", year);

        int sampleCount = SAMPLE_RATE * 2;
        byte[] samples = new byte[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            samples[i] = (byte)(128 + (int)Math.round(80 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAscii(body, "WAVE");
        writeAscii(body, "fmt ");
        writeInt(body, 16);
        writeShort(body, 1);            // PCM
        writeShort(body, 1);            // mono
        writeInt(body, SAMPLE_RATE);
        writeInt(body, SAMPLE_RATE);    // bytes per second
        writeShort(body, 1);            // block align
        writeShort(body, 8);            // bits per sample
        writeAscii(body, "LIST");
        writeInt(body, info.size());
        body.write(info.toByteArray(), 0, info.size());
        writeAscii(body, "data");
        writeInt(body, samples.length);
        body.write(samples, 0, samples.length);

        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, body.size());
        wav.write(body.toByteArray(), 0, body.size());
        return wav.toByteArray();
    }

    /** An INFO sub-chunk: the text with its terminating zero, padded to an even length. */
    private static void writeInfoField(ByteArrayOutputStream out, String id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        writeAscii(out, id);
        writeInt(out, bytes.length + 1);
        out.write(bytes, 0, bytes.length);
        out.write(0);
        if ((bytes.length + 1) % 2 != 0) out.write(0);
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("radio.port", DEFAULT_PORT);
        new RadioServer(port).start();
        System.out.println("Radio server on http://localhost:" + port + "/");
    }
}
