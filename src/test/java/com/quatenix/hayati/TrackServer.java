package com.quatenix.hayati;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server on 127.0.0.1 that serves, under /audio/, one second of a WAV tone that it
 * makes itself for any file name. A name can be set to answer with an HTTP status or to be sent as
 * another content type, and a held name stops after its first part until it is released.
 */
final class TrackServer implements AutoCloseable {

    final byte[] wav = makeWav();
    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/audio/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    /** An HTTP status such as "500", or a content type such as "text/html". */
    void answer(String fileName, String answer) {
        answers.put(fileName, answer);
    }

    void hold(String fileName) {
        held.put(fileName, new CountDownLatch(1));
    }

    void release(String fileName) {
        held.get(fileName).countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String fileName = exchange.getRequestURI().getPath().substring("/audio/".length());
        String answer = answers.getOrDefault(fileName, "");
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer.matches("\\d+")) {
                exchange.sendResponseHeaders(Integer.parseInt(answer), -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contains("/") ? answer : "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            out.write(wav, 0, 1000);
            out.flush();
            if (held.containsKey(fileName)) {
                held.get(fileName).await(20, TimeUnit.SECONDS);
            }
            out.write(wav, 1000, wav.length - 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One second of a 440 Hz tone, 8-bit mono at 8 kHz. */
    private static byte[] makeWav() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    @Override
    public void close() {
        held.values().forEach(CountDownLatch::countDown);
        server.stop(0);
    }
}
