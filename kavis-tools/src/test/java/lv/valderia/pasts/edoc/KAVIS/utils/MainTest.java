package lv.valderia.pasts.edoc.KAVIS.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The person-code lister as users run it (it ends with System.exit): a java process with the
 * stand-ins' options (DIR/jvm.args: settings, PC/SC reader stand-in with the SoftHSM token as card).
 */
class MainTest {

    private static File jvmArgs;

    @BeforeAll
    static void standIns() throws Exception {
        // Uses the same stubs.dir default as KavisStandIns. Only jvm.args and the tokens are
        // required, without prepare, because nothing runs in this JVM.
        File dir = new File(System.getProperty("stubs.dir", "../stubs/work")).getCanonicalFile();
        jvmArgs = new File(dir, "jvm.args");
        assumeTrue(jvmArgs.isFile() && new File(dir, "tokens").isDirectory(), "no stand-ins in " + dir + " (run stubs/setup.sh)");
        assumeTrue(System.getenv("SOFTHSM2_CONF") != null, "SOFTHSM2_CONF not set");
    }

    /**
     * Runs {@code Main <tmpDir>/ 0} with the stand-ins' options and more options
     * @return The content of tmpDir/utils.result
     */
    private static String run(Path tmpDir, String... options) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("@" + jvmArgs.getPath());
        command.addAll(List.of(options));
        command.add("-cp");
        // The class path is taken from surefire.test.class.path when set, otherwise from
        // java.class.path, so the child process sees the test classes.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(Main.class.getName());
        // Main gets the directory with a trailing separator and method 0, which the result echoes
        // as the method element.
        command.add(tmpDir + File.separator);
        command.add("0");
        File log = tmpDir.resolve("process.log").toFile();
        // Standard output and error both go to process.log, whose text is shown only when the exit
        // status is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "Main did not end");
        assertEquals(0, process.exitValue(), () -> readString(log.toPath()));
        return readString(tmpDir.resolve("utils.result"));
    }

    private static String readString(Path path) {
        try {
            return Files.readString(path);
        } catch (Exception exc) {
            return exc.toString();
        }
    }

    @Test
    void listsPersonCodeOfSigningCertificate(@TempDir Path tmpDir) throws Exception {
        assertEquals("<result><code>0</code><method>0</method><result><personCode>PNOLV12345612345</personCode></result>"
            + "<errorCode></errorCode></result>", run(tmpDir));
    }

    @Test
    void noCardGivesErrorResult(@TempDir Path tmpDir) throws Exception {
        // The empty stubs.pcsc.atr comes after the jvm.args options. The result must still have
        // code 1, method 0 and an empty errorCode, and no personCode element.
        String result = run(tmpDir, "-Dstubs.pcsc.atr=");
        assertTrue(result.startsWith("<result><code>1</code><method>0</method>"), result);
        assertTrue(result.endsWith("<errorCode></errorCode></result>"), result);
        assertFalse(result.contains("personCode"), result);
    }
}
