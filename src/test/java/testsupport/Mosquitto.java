package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Starts Debian's mosquitto on loopback for one JVM; it is stopped when the JVM exits. */
public final class Mosquitto {
    /**
     * Null until a broker is up; afterwards every call returns this port, whatever port is asked
     * for.
     */
    private static Integer port;

    /** Starts the broker on the given port (0: a free one) unless this JVM started it already. */
    public static synchronized int start(int wanted) throws IOException, InterruptedException {
        if (port != null) return port;
        int p = wanted;
        if (p == 0) try (ServerSocket s = new ServerSocket(0)) { p = s.getLocalPort(); }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // Listens on loopback only and accepts clients without credentials.
        Files.writeString(conf.toPath(), "listener " + p + " 127.0.0.1\nallow_anonymous true\n");
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        // Up to 100 attempts 50 ms apart: about five seconds for the broker to accept connections.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", p)) {
                port = p;
                return p;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("mosquitto did not start on port " + p);
    }
}
