/*
 * Stand-in for the tracks' media server, which can't be had here: a small static file server on
 * localhost that serves a few generated audio files (short WAV tones) as /tracks/remix-N.wav,
 * the URLs the app's R.array.playlist_files name. Anything else is 404.
 *
 * Run it alone with `java stubs/StubMediaServer.java [port]` (default 8765); the README's start
 * command and the player's tests start it in their own process.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public final class StubMediaServer {

    public static final int PORT = 8765;

    private StubMediaServer() {
    }

    // Half a second of a tone: 8 kHz, 8-bit, mono PCM in a WAV file.
    static byte[] tone(double frequency) {
        int samples = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / 8000)));
        }
        return wav.array();
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        for (int n = 1; n <= 3; n++) {
            files.put("/tracks/remix-" + n + ".wav", tone(220 * n));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Serving /tracks/remix-1.wav .. remix-3.wav on http://localhost:" + port + "/");
    }
}
