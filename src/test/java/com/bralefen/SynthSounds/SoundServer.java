package com.bralefen.SynthSounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves files on 127.0.0.1: SOUND as audio/wav, a name ending .html as text/html, a name ending
 * missing.wav as 404, and a name starting slow 3 MiB that stop after 2.5 MiB until release.
 */
class SoundServer implements AutoCloseable {
    static final byte[] SOUND = "RIFF....WAVEfmt ".getBytes();
    final CountDownLatch release = new CountDownLatch(1);
    final HttpServer server;

    SoundServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The length is 3 MiB (3 << 20) for slow names and SOUND.length otherwise; a 404 still
            // sends SOUND as its body.
            exchange.sendResponseHeaders(path.endsWith("missing.wav") ? 404 : 200, slow ? 3 << 20 : SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    // 5 << 19 is 2.5 MiB, flushed so the client receives it before the wait of up
                    // to ten seconds; 1 << 19 adds the last 0.5 MiB.
                    out.write(new byte[5 << 19]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1 << 19]);
                } else {
                    out.write(SOUND);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
