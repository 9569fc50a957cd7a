package lv.valderia.pasts.edoc.KAVIS;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Builder;
import lv.pasts.eme.edoc.EDOCSource;
import lv.valderia.pasts.edoc.KAVIS.batchSigner.EdocBuilder;

/**
 * New containers through the EDOC API: each folder becomes an EDOCSource (EdocBuilder), which
 * SignEdoc.CreateBatch makes into a container saved as tmpDir/NAME.edoc.
 */
class SignEdocTest {

    @BeforeAll
    static void display() {
        KavisStandIns.display();
    }

    @Test
    void createBatchSavesContainersThatReopenWithTheirFiles(@TempDir Path tmpDir) throws Exception {
        Path edocs = Files.createDirectories(tmpDir.resolve("edocs"));
        Files.createDirectories(edocs.resolve("first"));
        Files.writeString(edocs.resolve("first").resolve("a.txt"), "a");
        Files.createDirectories(edocs.resolve("second"));
        Files.writeString(edocs.resolve("second").resolve("b.txt"), "b");
        // A data file name with a space shows that names reach the container unchanged.
        Files.writeString(edocs.resolve("second").resolve("c d.txt"), "c");

        // The edocs directory is passed with a trailing separator. Each subfolder yields one
        // source, which the assertions below expect to be saved as FOLDER.edoc.
        EDOCSource[] sources = new EdocBuilder(edocs + File.separator).CreateEdocs();
        // The last argument is the output directory, also with a trailing separator, so the
        // containers land directly in tmpDir beside edocs.
        SignEdoc signEdoc = new SignEdoc(0, false, "", tmpDir + File.separator);
        signEdoc.CreateBatch(sources);

        assertEquals(List.of("a.txt"), files(tmpDir.resolve("first.edoc")));
        assertEquals(List.of("b.txt", "c d.txt"), files(tmpDir.resolve("second.edoc")));
    }

    /**
     * @return The names of the data files of an unsigned eDoc 2.0 container, sorted
     */
    private static List<String> files(Path file) throws Exception {
        EDoc2 edoc = EDoc2Builder.openEDoc(file.toFile());
        try {
            // Each container must be eDoc 2.0 and carry no signature, because CreateBatch is
            // expected only to build it.
            assertEquals("2.0", edoc.getVersion());
            assertEquals(0, edoc.getSignatureCount());
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < edoc.getDataObjectCount(); i++) {
                names.add(edoc.getDataObject(i).getName());
            }
            // Sorting in natural order makes the comparison independent of the order in which the
            // container stores its data objects.
            names.sort(null);
            return names;
        } finally {
            edoc.close();
        }
    }
}
