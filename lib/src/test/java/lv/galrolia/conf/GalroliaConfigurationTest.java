/*
 * Checks include handling in the settings: the main file, named by the galrolia.properties.url
 * system property, loads include files in the numeric order of their keys, later values override
 * earlier ones, and the include keys are removed afterwards.
 */
package lv.galrolia.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GalroliaConfigurationTest {

    @Test
    void includesAreLoadedInKeyOrderAndThenDropped(@TempDir Path dir) throws Exception {
        Path resource = Files.writeString(dir.resolve("resource.properties"), "b=resource\nc=resource\n");
        Path byProperty = Files.writeString(dir.resolve("property.properties"), "c=property\n");
        System.setProperty("test.include.url", byProperty.toUri().toString());
        Path main = Files.writeString(dir.resolve("galrolia.properties"),
            "a=main\nb=main\ninclude.2.property.x=test.include.url\ninclude.1.resource.x=" + resource + "\n");
        System.setProperty("galrolia.properties.url", main.toUri().toString());

        // Traced: a is set only in main; b is overridden by include.1, which gives the file path
        // directly; c is set by include.1 and again by include.2, whose URL is read from
        // test.include.url, and the later one wins.
        assertEquals("main", GalroliaConfiguration.getProperty("a", null));
        assertEquals("resource", GalroliaConfiguration.getProperty("b", null));
        assertEquals("property", GalroliaConfiguration.getProperty("c", null));
        assertTrue(GalroliaConfiguration.getPropertyNames().stream().noneMatch(key -> key.startsWith("include.")));
    }
}
