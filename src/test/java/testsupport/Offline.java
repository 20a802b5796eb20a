package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/** Runs a step with the cloud out of reach: https goes to a closed port, so each request fails to connect. */
public final class Offline {

    private Offline() {
    }

    public static void run(Runnable step) {
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            step.run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }
}
