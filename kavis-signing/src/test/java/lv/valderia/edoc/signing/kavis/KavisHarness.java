package lv.valderia.edoc.signing.kavis;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import stubs.pcsc.StubPcscProvider;

/**
 * Runs the stdin protocol of {@link Main} in the test JVM against the stand-ins: the SoftHSM token
 * of stubs.dir (SOFTHSM2_CONF) in the PC/SC reader stand-in, and answers the modal PIN dialogs
 * from a background thread. Needs a display (CI: xvfb-run); the tests are skipped without one.
 */
final class KavisHarness {

    static final String ATR_PROPERTY = "stubs.pcsc.atr";

    static File dir;

    static String atr;

    /** Answers for the next PIN dialogs; null cancels */
    private static final List<String> answers = new LinkedList<String>();

    private static int dialogs;

    private static int unexpected;

    /** The thread running {@link Main#main} */
    private static volatile Thread caller;

    private KavisHarness() {
    }

    /**
     * Points the library at the stand-ins before their first use; skips the test when they are
     * missing
     */
    static synchronized void prepare() throws Exception {
        if (dir != null) {
            return;
        }
        assumeTrue(!GraphicsEnvironment.isHeadless(), "no display for the PIN dialog");
        File stubs = new File(System.getProperty("stubs.dir", "../stubs/work")).getCanonicalFile();
        assumeTrue(new File(stubs, "tokens").isDirectory() && new File(stubs, "galrolia.properties").isFile(),
            "no stand-ins in " + stubs + " (run stubs/setup.sh)");
        assumeTrue(System.getenv("SOFTHSM2_CONF") != null, "SOFTHSM2_CONF not set");
        System.setProperty("galrolia.properties.url", new File(stubs, "galrolia.properties").toURI().toString());
        atr = StubPcscProvider.insertCard(stubs);
        assumeTrue(atr != null, "no card of the stand-ins in the PC/SC reader stand-in");
        Thread answerer = new Thread(KavisHarness::answerDialogs, "PIN dialog answerer");
        answerer.setDaemon(true);
        answerer.start();
        dir = stubs;
    }

    /**
     * Sends the lines to {@link Main#main} as its standard input
     * @return The response lines (">>>" results and "--->" errors) of standard output
     */
    static List<String> run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        caller = Thread.currentThread();
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        List<String> responses = new ArrayList<String>();
        for (String line : buffer.toString(StandardCharsets.UTF_8).split("\\R")) {
            if (line.startsWith(Main.RESPONSE_PREFIX) || line.startsWith(CommonSigner.ERROR_PREFIX)) {
                responses.add(line);
            }
        }
        return responses;
    }

    /**
     * Sets the answers for the next PIN dialogs (a PIN, or null to cancel) and resets the counts
     */
    static synchronized void expectPinDialogs(String... pins) {
        answers.clear();
        answers.addAll(Arrays.asList(pins));
        dialogs = 0;
        unexpected = 0;
    }

    /**
     * @return Dialogs answered since {@link #expectPinDialogs}, or -1 if more were shown than expected
     */
    static synchronized int pinDialogsShown() {
        return unexpected > 0 ? -1 : dialogs;
    }

    /** Answers each PIN dialog once it shows; a dialog nobody expected is cancelled */
    private static void answerDialogs() {
        List<Window> answered = new ArrayList<Window>();
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window instanceof EnterPinDialog && window.isShowing() && !answered.contains(window) && inModalLoop()) {
                    answered.add(window);
                    String pin;
                    synchronized (KavisHarness.class) {
                        dialogs++;
                        if (answers.isEmpty()) {
                            unexpected++;
                            pin = null;
                        } else {
                            pin = answers.remove(0);
                        }
                    }
                    SwingUtilities.invokeLater(() -> answer((EnterPinDialog) window, pin));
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

    /**
     * Whether the caller waits in the dialog's modal loop. Hiding the dialog before that loop is
     * set up (Dialog.show from a thread other than the event thread) would leave the caller
     * waiting for good.
     */
    private static boolean inModalLoop() {
        Thread thread = caller;
        if (thread == null) {
            return false;
        }
        for (StackTraceElement element : thread.getStackTrace()) {
            if (element.getClassName().equals("java.awt.WaitDispatchSupport") && element.getMethodName().equals("enter")) {
                return true;
            }
        }
        return false;
    }

    /** Types the PIN and clicks OK ("Labi"), or clicks Cancel ("Atcelt") when pin is null */
    private static void answer(EnterPinDialog dialog, String pin) {
        if (pin != null) {
            find(dialog.getContentPane(), JPasswordField.class, null).setText(pin);
        }
        find(dialog.getContentPane(), AbstractButton.class, pin == null ? "Atcelt" : "Labi").doClick();
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " " + text + " in the PIN dialog");
    }

    /**
     * @return A port p with p and p + 1 free (the stand-in server's https listener takes p + 1)
     */
    static int freePortPair() throws IOException {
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
     * @return The certificate DIR/name
     */
    static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
