package pl.evdedex.kuchnia.google.play.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

/**
 * Injectable wrapper around file system operations.
 */
@Singleton
public class FileUtils {
    /**
     * Decomposed form is tried first, then composed form. The first form that names an existing
     * path wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = { Normalizer.Form.NFD, Normalizer.Form.NFC };
    /**
     * The unit labels come from string resources, indexed by powers of 1024. This array is filled
     * in at class load, so the application resources must already be available then.
     */
    private static final String[] FILE_SIZE_UNITS = { MainApplication.getResourceString(2131296265),
            MainApplication.getResourceString(2131296266), MainApplication.getResourceString(2131296267),
            MainApplication.getResourceString(2131296268), MainApplication.getResourceString(2131296269) };
    
    @Inject
    public FileUtils() {
        
    }

    /**
     * Delete a file or directory tree; files rejected by the filter are kept
     *
     * @param file The file or directory to delete
     * @param filter Decides which files may be deleted; may be null to delete all
     * @return True if everything that was to be deleted was deleted, false if not
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        if (file == null) {
            throw new NullPointerException();
        }

        boolean success = true;
        File[] children;
        if (file.isDirectory() && (children = file.listFiles()) != null) {
            for (File child : children) {
                // Recursion comes before the && so every child is attempted even after a failure.
                success = recursiveDelete(child, filter) && success;
            }
        }

        // A directory is deleted only if all its children were, since File.delete fails on
        // non-empty directories. A file rejected by the filter is kept without counting as a
        // failure.
        return (success && (filter == null || filter.accept(file))) ? file.delete() : success;
    }
    
    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }
    
    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }
    
    public File appendPathToFile(File directory, String relativePath) {
        return createFile(directory.getAbsolutePath() + File.separatorChar + relativePath);
    }
    
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }
    
    public boolean pathExists(String path) {
        return new File(path).exists();
    }
    
    /**
     * Normalize a file path by trying Unicode normalization forms on it
     * 
     * @param path The path to check
     * @return The normalized path (only differs from the supplied path if it did not exist yet did exist after normalization)
     */
    public String normalizeUnicodeInFilePath(String path) {
        String result = path;
        
        // Normalization is only attempted when the path as given does not exist.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(path, form)) {
                    String testPath = Normalizer.normalize(path, form);
                    if (pathExists(testPath)) {
                        result = testPath;
                        break;
                    }                    
                }
            }
        }

        return result;
    }

    /**
     * Get the file size for a provided file length, both numerically and qualified by units
     *
     * @param fileSize The file size in bytes
     * @return The file size as: A numeric readable size, followed by the associated units
     */
    public Pair<String, String> getReadableFileSize(long fileSize) {
        Pair<String, String> result;

        // Zero and negative sizes give "0" with an empty unit rather than reaching log10.
        if (fileSize <= 0L) {
            result = new Pair<String, String>("0", "");
        }
        else {
            // The power of 1024 gives the unit index. For 1536 this is 1, shown as "1.5" with the
            // second unit. Sizes of 1024^5 or more would index past the five units.
            final int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
            DecimalFormat df = new DecimalFormat("#,##0.#");
            result = new Pair<String, String>(df.format(fileSize / Math.pow(1024, digitGroups)), FILE_SIZE_UNITS[digitGroups]);
        }

        return result;
    }

    /**
     * Check for write access to a directory
     *
     * @param path The directory to check
     * @return True if writing to the provided file path is allowed, false if not
     */
    public boolean canWriteCompat(File path) {
        boolean result = false;
        if (null != path) {
            String storageState = EnvironmentCompat.getStorageState(path);

            // A path with unknown storage state counts as writable only if the file system says it
            // can be written.
            result = Environment.MEDIA_MOUNTED.equals(storageState)
                    || (EnvironmentCompat.MEDIA_UNKNOWN.equals(storageState) && path.canWrite());
        }
        return result;
    }

    /**
     * Build (or expand) a path using nested folder/file entries
     *
     * @param root      The root of the path (may be null to start the path)
     * @param descendentPaths The path segments to append to the root, in order
     * @return The constructed path
     */
    public File buildPath(File root, String... descendentPaths) {
        File result = root;
        for (String path : descendentPaths) {
            // A null root makes the first segment the start of the path.
            result = (null == result ? new File(path) : new File(result, path));
        }
        return result;
    }

    /**
     * Ensure that a directory exists
     * @param directoryPath The directory path to ensure
     * @return The directory to which the path was ensured, or null if ensuring failed
     */
    public File ensureDirExists(File directoryPath) {
        // mkdirs can fail when another thread creates the directory at the same moment, so
        // existence is checked again before reporting failure.
        if (!directoryPath.exists() && !directoryPath.mkdirs()) {
            if (!directoryPath.exists()) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", directoryPath);
                directoryPath = null;
            }
        }
        return directoryPath;
    }

    /**
     * Wrapper for {@link com.google.common.io.Files#readFirstLine(File, java.nio.charset.Charset)}
     *
     * @param doNotTranscodePath The file whose first line should be read
     * @param charset   The character set for the source file
     * @return The first line from the file, or null if the file is empty
     * @throws java.io.IOException if an I/O error occurs
     */
    public String readFirstLine(File doNotTranscodePath, Charset charset) throws IOException {
    	return com.google.common.io.Files.readFirstLine(doNotTranscodePath, charset);
    }

    /**
     * Wrapper for {@link com.google.common.io.Files#write(byte[], java.io.File)}
     *
     * @param textFileContents The content of the text file
     * @param doNotTranscodePath    The file to be written
     * @throws java.io.IOException if an I/O error occurs
     */
    public void write(byte[] textFileContents, File doNotTranscodePath) throws IOException {
        com.google.common.io.Files.write(textFileContents, doNotTranscodePath);
    }

    /**
     * Wrapper for {@link com.google.common.io.Files#touch(java.io.File)}
     *
     * @param doNotTranscodePath The file to be touched
     * @throws java.io.IOException if an I/O error occurs
     */
    public void touch(File doNotTranscodePath) throws IOException {
        com.google.common.io.Files.touch(doNotTranscodePath);
    }
}
