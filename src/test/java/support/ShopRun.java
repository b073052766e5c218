package support;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Runs the app against the stand-in server started in this process, and waits for its requests. */
public final class ShopRun {

    private static StandInServer server;

    private ShopRun() {
    }

    /** Starts the stand-in server once, on a free port, and points objects.Params at it. */
    public static synchronized StandInServer server() {
        // Only the first call starts a server; synchronized so that two threads cannot start two.
        if (server == null) {
            // The host's part: Retrofit delivers its callbacks on the main thread only on Android,
            // which it knows by this name (set before the app first builds a Retrofit).
            System.setProperty("java.vm.name", "Dalvik");
            server = StandInServer.start(0);
            // Requests follow this property, which is why whileDown can redirect them by changing
            // it.
            System.setProperty("shop.server", server.url());
        }
        return server;
    }

    /** Runs the steps while the backend answers only "not found", as when it is down; then points the app back at it. */
    public static void whileDown(Runnable steps) {
        String url = System.getProperty("shop.server");
        // The finally restores the address even when a step throws, so later tests reach the live
        // server.
        System.setProperty("shop.server", url + "down/");
        try {
            steps.run();
        } finally {
            System.setProperty("shop.server", url);
        }
    }

    /** Runs the main looper (and the AsyncTasks' results it receives) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // Gives up after 15 s, with the last exception from the condition as the cause, such as a
        // view that was not there yet.
        long end = System.currentTimeMillis() + 15000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            // Each round runs the posted messages due within 50 ms, then sleeps 20 ms so
            // background threads can progress.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out", last);
    }
}
