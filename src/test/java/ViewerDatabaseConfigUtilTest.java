/*
 * Runs ViewerDatabaseConfigUtil in a separate JVM inside a temporary folder. It then checks that
 * the written ormlite_config.txt names every expected table, and compares it, without its
 * generated-on line, with the copy under src/main/res/raw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The config writer, run as the README says, writes the table config of every persisted entity,
 * and the config the app ships is the one it writes.
 */
public class ViewerDatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void writesTheConfigOfEveryEntityAsShipped() throws Exception {
        // Created beforehand. The child process runs with the temporary root as its working
        // directory, and its output is read from this folder.
        File raw = new File(_folder.getRoot(), "res/raw");
        assertTrue(raw.mkdirs());
        // Uses the running JVM and classpath, so the tool sees the same classes as the test.
        // inheritIO shows the tool's output in the test log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(_folder.getRoot()).inheritIO().start();
        // A nonzero exit status fails the test before any file is read.
        assertEquals(0, process.waitFor());

        String written = withoutDate(new File(raw, "ormlite_config.txt"));
        for (String table : new String[] { "foliopreviewrecord", "folio", "article", "section", "otherfoliopart",
                "sectiondownload", "foliodownload", "folioupdate", "folioarchive", "sectionupdate", "subscription" }) {
            // The trailing newline matches the whole value, so "folio" is not satisfied by a line
            // for "foliodownload".
            assertTrue(table, written.contains("tableName=" + table + "\n"));
        }
        assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")), written);
    }

    private static String withoutDate(File file) throws Exception {
        // Strips the timestamp line, so runs made at different times compare equal.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("# generated on .*\n", "");
    }
}
