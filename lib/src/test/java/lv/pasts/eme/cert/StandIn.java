package lv.pasts.eme.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/**
 * The stand-ins of stubs/ for online tests: a test PKI made by stubs/setup.sh and the HTTP
 * stand-in (stubs.server.StandInServer) started in the test JVM on a free port.
 */
public final class StandIn {

    /** The test PKI (DIR of stubs/setup.sh) */
    public final File dir;

    /** The HTTP stand-in serving it */
    public final StandInServer server;

    private StandIn(File dir, StandInServer server) {
        this.dir = dir;
        this.server = server;
    }

    /**
     * Makes a test PKI in a new temporary directory (see {@link #setUp(int)}), points the
     * configuration at its galrolia.properties and starts the HTTP stand-in on the port
     */
    public static StandIn start() throws Exception {
        int port = freePortPair();
        File dir = setUp(port);
        System.setProperty("galrolia.properties.url", new File(dir, "galrolia.properties").toURI().toString());
        return new StandIn(dir, StandInServer.start(dir, port));
    }

    /**
     * Stops the server and deletes the test PKI
     */
    public void stop() throws IOException {
        server.stop();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * @return The certificate DIR/name
     */
    public static X509Certificate certificate(File dir, String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * @return A port p with p and p + 1 free (the stand-in's https listener takes p + 1)
     */
    public static int freePortPair() throws IOException {
        for (int i = 0; i < 20; i++) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (IOException exc) {
                // p + 1 taken, try another
            }
        }
        throw new IOException("no free port pair");
    }

    /**
     * Runs stubs/setup.sh into a new temporary directory, with the URLs in its certificates and
     * settings on the port; skips the test when a tool the script needs is missing
     * @return The directory (DIR of stubs/setup.sh)
     */
    private static File setUp(int port) throws Exception {
        for (String tool : new String[] {"openssl", "keytool", "softhsm2-util", "pkcs11-tool"}) {
            assumeTrue(new ProcessBuilder("bash", "-c", "command -v " + tool).start().waitFor() == 0, tool + " missing");
        }
        assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").isFile(), "libsofthsm2.so missing");
        File dir = Files.createTempDirectory("stand-in").toFile();
        ProcessBuilder setup = new ProcessBuilder("bash", new File("../stubs/setup.sh").getAbsolutePath(), dir.getPath());
        setup.environment().put("STUB_PORT", String.valueOf(port));
        File log = new File(dir, "setup.log");
        setup.redirectErrorStream(true).redirectOutput(log);
        assertEquals(0, setup.start().waitFor(), () -> "stubs/setup.sh failed: " + read(log));
        return dir;
    }

    private static String read(File log) {
        try {
            return Files.readString(log.toPath());
        } catch (IOException exc) {
            return exc.toString();
        }
    }
}
