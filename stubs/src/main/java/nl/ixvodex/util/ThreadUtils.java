// Stand-in for the maker's library class nl.ixvodex.util.ThreadUtils: sleeping, waiting and stopping that end in an Interruption.
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new Interruption();
        }
    }

    public static void checkInterrupted() {
        if (Thread.interrupted()) throw new Interruption();
    }

    public static void waitFor(Process process) {
        Thread out = drain(process.getInputStream());
        Thread err = drain(process.getErrorStream());
        try {
            process.waitFor();
            out.join();
            err.join();
        } catch (InterruptedException e) {
            process.destroy();
            throw new Interruption();
        }
    }

    private static Thread drain(InputStream inputStream) {
        Thread thread = new Thread(() -> {
            try (InputStream in = inputStream) {
                byte[] buffer = new byte[4096];
                while (in.read(buffer) >= 0) {
                    // discard
                }
            } catch (IOException e) {
                // process ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void interrupt(Thread thread) {
        thread.interrupt();
    }

    public static void stop(Thread thread) {
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
