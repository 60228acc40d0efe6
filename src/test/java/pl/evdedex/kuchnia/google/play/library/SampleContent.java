/*
 * Gives a test its own writable copy of the sample folios, so it can add or edit folios before the
 * servers start. The constructor copies everything under LocalServers.CONTENT into a new temporary
 * folder. addFolio copies one template folio's folder under a new id and rewrites its
 * folio.properties. replace edits one file in place. A test makes its edits before handing the
 * folder to LocalServers.start, as LibraryScrollTest does.
 */
package pl.evdedex.kuchnia.google.play.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import stubs.servers.LocalServers;

/**
 * The sample folios copied to a folder of the test's own, where a test adds folios made from them;
 * LocalServers.start(folder) serves it.
 */
public class SampleContent {

    /**
     * A new temporary folder for each instance, so tests never share edits.
     */
    public final File folder;

    public SampleContent() throws Exception {
        folder = Files.createTempDirectory("folios").toFile();
        copy(LocalServers.CONTENT.toPath(), folder.toPath());
    }

    /** A copy of the template folio under a new id, with these metadata changes: name, value, ... */
    public void addFolio(String template, String folioId, String... changes) throws Exception {
        // The template is copied from the shared CONTENT, not from this folder, so earlier edits
        // to the template here are not carried over. Files.copy without a replace option fails if
        // the new id's files already exist.
        File copy = new File(folder, folioId);
        copy(new File(LocalServers.CONTENT, template).toPath(), copy.toPath());
        File file = new File(copy, "folio.properties");
        Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            metadata.load(in);
        }
        // Changes are read in pairs: "issueId", "x", "folioNumber", "y" sets two keys. An odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < changes.length; i += 2) {
            metadata.setProperty(changes[i], changes[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole file is rewritten in properties format, so comments and key order from the
            // template are not kept.
            metadata.store(out, null);
        }
    }

    /** Replaces text in one of a folio's files (a page's Folio.xml, say). */
    public void replace(String folioId, String file, String text, String replacement) throws Exception {
        Path path = new File(new File(folder, folioId), file).toPath();
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Fails loudly when the text is absent, so a mistyped search cannot leave the file
        // silently unchanged; every occurrence is replaced.
        if (!content.contains(text)) {
            throw new IllegalArgumentException(text + " not in " + path);
        }
        Files.write(path, content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }

    public static void copy(Path from, final Path to) throws Exception {
        // Files.walk visits a folder before its contents, so each directory exists before its
        // files are copied. The start path relativizes to an empty path and maps to the target
        // itself. resolve takes a string so that paths from different file systems still combine.
        // The try closes the walk's open directory handles.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
