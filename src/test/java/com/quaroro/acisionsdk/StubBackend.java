/*
 * Starts the stub server jar as a child process on a free loopback port and waits until that port
 * accepts a TCP connection. A daemon thread copies the child's merged output, line by line, into
 * the shared log, which the startup error and the waitForLog helpers read. Tests either build
 * their own instance with extra options or use shared(), which starts one server the first time
 * and stops it from a JVM shutdown hook. The static waitFor and idleFor helpers run the
 * Robolectric main looper while they poll, so callbacks posted to the UI thread are delivered
 * during the wait.
 */
package com.quaroro.acisionsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The stub server (stubs/server) as a child process on a free loopback port, for the tests. */
public final class StubBackend implements AutoCloseable {
    /**
     * Passed to the server on its command line and used again by configuration(), so the server
     * and the SDK always get the same key.
     */
    public static final String API_KEY = "test-api-key";
    /**
     * Each entry is a name:password pair, sent as its own argument after the key; tests log in
     * with the matching pair, for example alice with alice-pw.
     */
    public static final String[] USERS = {"alice:alice-pw", "bob:bob-pw", "carol:carol-pw", "dave:dave-pw"};

    /**
     * Created lazily by shared(); it is only read and written inside that synchronized method.
     */
    private static StubBackend shared;

    public final int port;
    /**
     * The reader thread appends to this list while tests read or stream it. Lines are only added,
     * never removed, so an index taken from log.size() stays valid for waitForLogFrom.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Process process;

    public StubBackend(String... options) throws IOException, InterruptedException {
        // Binding to port 0 lets the OS pick a free port; the probe socket is closed before the
        // child starts so the server can bind that port itself.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Runs the same JVM that runs the tests, with the jar path resolved from the working
        // directory. Arguments follow in this order: port, API key, every user pair, then the
        // caller's options.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                new File("stubs/server/target/stub-server.jar").getAbsolutePath(), String.valueOf(port), API_KEY));
        command.addAll(Arrays.asList(USERS));
        command.addAll(Arrays.asList(options));
        // Merging stderr into stdout means both streams are drained by a single reader thread, and
        // startup errors show up in the log.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until end of stream, which comes when the process exits, so the child never blocks
        // on a full output pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) log.add(line);
            } catch (IOException e) {
                // the process ended
            }
        });
        // As a daemon thread, the reader never keeps the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // Allows up to 20 seconds for startup, trying a connection every 50 ms; the first
        // successful connect ends the loop.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                // Gives up as soon as the child has exited rather than waiting out the deadline,
                // and puts everything logged so far into the message.
                if (System.currentTimeMillis() > deadline || !process.isAlive()) throw new IOException("stub server did not start: " + log);
                Thread.sleep(50);
            }
        }
    }

    /** One server for the whole run, stopped when the JVM exits. */
    public static synchronized StubBackend shared() throws IOException, InterruptedException {
        if (shared == null) {
            // The shared server gets the options "--refresh-delay" and "1", which come after the
            // user arguments.
            shared = new StubBackend("--refresh-delay", "1");
            // The hook calls close(), so the child is asked to stop when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
        }
        return shared;
    }

    public String baseUrl() {
        return "ws://127.0.0.1:" + port;
    }

    /**
     * The configuration uses the shared API key and points at this server's websocket URL.
     * Persistent mode is always switched on.
     */
    public QuaroroSdkConfiguration configuration(Activity activity, String user, String password) {
        QuaroroSdkConfiguration configuration = new QuaroroSdkConfiguration(API_KEY, user, password);
        configuration.setBaseUrl(baseUrl());
        configuration.setApplicationActivity(activity);
        configuration.setPersistent(true);
        return configuration;
    }

    /** Creates the SDK and waits until it has connected. */
    public static QuaroroSdk connect(QuaroroSdkConfiguration configuration, RecordingCallbacks callbacks) {
        QuaroroSdk sdk = new QuaroroSdk(configuration, callbacks);
        // Waits for the first callback event of any kind, then asserts it includes "connected", so
        // a failed login fails at once, with the event list as the message.
        waitFor(() -> !callbacks.events.isEmpty());
        assertTrue(callbacks.events.toString(), callbacks.events.contains("connected"));
        return sdk;
    }

    /** Waits for a line in the server's output. */
    public void waitForLog(String line) {
        waitFor(() -> log.contains(line));
    }

    /** Waits for a line starting so in the server's output, from position `from` on. */
    public void waitForLogFrom(int from, String prefix) {
        // Lines before index from are skipped, so a caller that records log.size() before acting
        // only matches lines that were logged after that point.
        waitFor(() -> log.stream().skip(from).anyMatch(l -> l.startsWith(prefix)));
    }

    @Override
    public void close() {
        // destroy() requests termination and returns without waiting for the process to end.
        process.destroy();
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper, then sleeps 10 ms. The condition is checked once more
        // after the loop, so a condition that turns true right at the deadline still passes.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test, because an AssertionError needs no throws clause.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for the given time, for things that must not happen. */
    public static void idleFor(long millis) {
        // Unlike waitFor this never ends early, so negative checks see every callback that arrives
        // within the time given.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
