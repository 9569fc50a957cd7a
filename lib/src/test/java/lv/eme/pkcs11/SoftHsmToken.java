package lv.eme.pkcs11;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The test token of the stand-ins (stubs/setup.sh), copied for the tests so that PIN changes do not
 * touch DIR/tokens. SoftHSM reads its configuration file from the environment variable
 * SOFTHSM2_CONF when the module is initialized, so the test JVM must be started with SOFTHSM2_CONF
 * naming a file outside DIR (e.g. target/softhsm/softhsm2.conf); the first {@link #prepare()} in
 * the JVM writes that file and copies DIR/tokens beside it. Tests are skipped when DIR (system
 * property stubs.dir, default ../stubs/work), the SoftHSM module or SOFTHSM2_CONF is missing.
 */
public final class SoftHsmToken {

    public static final char[] USER_PIN = "1234".toCharArray();

    public static final char[] SO_PIN = "12345678".toCharArray();

    private static File stubsDir;

    private static Properties settings;

    private static boolean copied;

    private SoftHsmToken() {
    }

    /**
     * Skips the test unless the token can be used; copies the token once per JVM
     * @return The stand-ins' directory (DIR)
     */
    public static synchronized File prepare() throws IOException {
        final File dir = new File(System.getProperty("stubs.dir", "../stubs/work")).getCanonicalFile();
        assumeTrue(new File(dir, "tokens").isDirectory(), "no token in " + dir + " (run stubs/setup.sh)");
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "galrolia.properties"))) {
            properties.load(in);
        }
        settings = properties;
        assumeTrue(modulePath() != null && new File(modulePath()).isFile(), "SoftHSM module not found");
        final String conf = System.getenv("SOFTHSM2_CONF");
        assumeTrue(conf != null, "SOFTHSM2_CONF not set");
        final File confFile = new File(conf).getCanonicalFile();
        assumeTrue(!confFile.toPath().startsWith(dir.toPath()), "SOFTHSM2_CONF must name a copy outside " + dir);
        if (!copied) {
            Files.createDirectories(confFile.toPath().getParent());
            final Path tokens = confFile.toPath().resolveSibling("tokens");
            if (Files.exists(tokens)) {
                try (Stream<Path> paths = Files.walk(tokens)) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            final Path source = new File(dir, "tokens").toPath();
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, tokens.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.write(confFile.toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n")
                .getBytes(StandardCharsets.UTF_8));
            copied = true;
        }
        stubsDir = dir;
        return dir;
    }

    /**
     * @return Path of the SoftHSM module from DIR/galrolia.properties
     */
    public static String modulePath() {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("pkcs11.module.")) {
                return settings.getProperty(key);
            }
        }
        return null;
    }

    /**
     * @param name File in DIR
     * @return The file
     */
    public static File file(String name) {
        return new File(stubsDir, name);
    }
}
