package lv.valderia.pasts.edoc.KAVIS;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCValidatorResult;
import stubs.pcsc.StubPcscProvider;
import stubs.server.StandInServer;

/**
 * Runs the KAVIS programs in the test JVM against the stand-ins: the SoftHSM token of stubs.dir
 * (SOFTHSM2_CONF) in the PC/SC reader stand-in, the HTTP stand-in on the port of its settings
 * (18089; one already running there is used), and the PIN dialogs answered with the token's PIN
 * from a background thread. Needs a display (CI: xvfb-run); the tests are skipped without one.
 */
public final class KavisStandIns {

    /** The test token's PIN */
    private static final String PIN = "1234";

    /** The person code of the test token's certificates */
    public static final String PERSON_CODE = "PNOLV12345612345";

    /** The port of the HTTP stand-in in the stand-ins' settings and certificates */
    private static final int PORT = StandInServer.DEFAULT_PORT;

    private static File dir;

    private static StandInServer server;

    private KavisStandIns() {
    }

    /**
     * Skips the test without a display for the Swing windows
     */
    public static void display() {
        assumeTrue(!GraphicsEnvironment.isHeadless(), "no display for the KAVIS windows");
    }

    /**
     * Points the library at the stand-ins before their first use, starts the HTTP stand-in and
     * the PIN dialog answerer; skips the test when the stand-ins are missing
     */
    public static synchronized void prepare() throws Exception {
        if (dir != null) {
            return;
        }
        display();
        File stubs = new File(System.getProperty("stubs.dir", "../stubs/work")).getCanonicalFile();
        assumeTrue(new File(stubs, "tokens").isDirectory() && new File(stubs, "galrolia.properties").isFile(),
            "no stand-ins in " + stubs + " (run stubs/setup.sh)");
        assumeTrue(System.getenv("SOFTHSM2_CONF") != null, "SOFTHSM2_CONF not set");
        System.setProperty("galrolia.properties.url", new File(stubs, "galrolia.properties").toURI().toString());
        assumeTrue(StubPcscProvider.insertCard(stubs) != null, "no card of the stand-ins in the PC/SC reader stand-in");
        try {
            server = StandInServer.start(stubs, PORT);
        } catch (BindException exc) {
            // a stand-in started by hand (README) already serves the settings' port
            System.err.println("port " + PORT + " in use: taking it for the stand-in server of " + stubs);
        }
        Thread answerer = new Thread(KavisStandIns::answerPinDialogs, "PIN dialog answerer");
        answerer.setDaemon(true);
        answerer.start();
        dir = stubs;
    }

    /**
     * Stops the HTTP stand-in
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Types the PIN into each PIN dialog that shows and clicks OK ("Labi") */
    private static void answerPinDialogs() {
        List<Window> answered = new ArrayList<Window>();
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window instanceof EnterPinDialog && window.isShowing() && !answered.contains(window)) {
                    answered.add(window);
                    EnterPinDialog dialog = (EnterPinDialog) window;
                    SwingUtilities.invokeLater(() -> {
                        find(dialog.getContentPane(), JPasswordField.class, null).setText(PIN);
                        find(dialog.getContentPane(), AbstractButton.class, "Labi").doClick();
                    });
                }
            }
            answered.removeIf(window -> !window.isShowing());
            try {
                Thread.sleep(50);
            } catch (InterruptedException exc) {
                return;
            }
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " " + text + " in the dialog");
    }

    /** A program's main method */
    public interface Program {
        void main() throws Exception;
    }

    /** Thrown instead of ending the JVM; an Error, so that the programs' catch blocks let it through */
    private static final class Exit extends Error {
        private static final long serialVersionUID = 1L;
        final int status;

        Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /**
     * Runs a program that ends with System.exit
     * @return The exit status
     */
    @SuppressWarnings("removal")
    public static int run(Program program) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            program.main();
            throw new IllegalStateException("the program returned without System.exit");
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Writes an eDoc 1.x document (format 1.03, the simple signature type at all levels) holding
     * the named data files, each with the text "content of NAME"; the package is the one
     * lv.pasts.eme.edoc.EdocDocument describes
     */
    public static File edoc1(File target, String... names) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            entry(zip, "properties.xml", "<properties><core><property name=\"Title\" value=\"KAVIS test\"/></core>"
                + "<base><property name=\"eDoc_Format\" value=\"1.03\"/></base><extended/></properties>");
            entry(zip, "metadata.xml", "<metadata><title>KAVIS test</title></metadata>");
            entry(zip, "schema.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"metadata\"/></xs:schema>");
            entry(zip, "signatures.xml", "<signatures><signature_type name=\"\"/></signatures>");
            StringBuilder manifest = new StringBuilder("<manifest>");
            for (String name : names) {
                manifest.append("<file name=\"").append(name).append("\" content-type=\"text/plain\"/>");
            }
            entry(zip, "manifest.xml", manifest.append("</manifest>").toString());
            for (String name : names) {
                entry(zip, "files/" + name, "content of " + name);
            }
        }
        return target;
    }

    private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Replaces the content of one entry of a ZIP file
     */
    public static void changeEntry(File zipFile, String name, String content) throws IOException {
        File changed = new File(zipFile.getPath() + ".changed");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
                OutputStream out = new FileOutputStream(changed);
                ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(name.equals(entry.getName()) ? content.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
                zip.closeEntry();
            }
        }
        if (!zipFile.delete() || !changed.renameTo(zipFile)) {
            throw new IOException("could not replace " + zipFile);
        }
    }

    /**
     * @return The certificate DIR/name of the stand-ins
     */
    public static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * @return The critical result of validating the document (the node with the worst status)
     */
    public static EDOCValidatorResult validate(File file) throws Exception {
        EDOC edoc = EDOCBuilder.openEDOC(file, null);
        try {
            return edoc.validate(null).getCriticalResult();
        } finally {
            edoc.close();
        }
    }
}
