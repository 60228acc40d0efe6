/*
 * Fetches, checks and unpacks the archive of a single folio part. doWork first requires a network,
 * then records the server version as the installed version. It then runs download, validate and
 * extract in that order, checking for pause or cancel between the steps. Only after extraction is
 * the part marked installed and the temp file deleted. The temp file is the state kept between
 * attempts: its length is the resume offset, and validate deletes it when it does not match, so
 * the next attempt starts from zero. Progress is an immutable snapshot replaced at each step.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.DistributionException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PartDownloadException;
import pl.evdedex.kuchnia.google.play.model.Content;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

/**
 * Downloads one part's archive into the part's temp file, resuming with a Range request where an
 * earlier session stopped, checks its size and md5, extracts it into the part's root and marks the
 * part installed. It is the part's state-changing operation while it runs.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

    private static final int BUFFER_SIZE = 16 * 1024;

    @Inject DistributionService _distributionService;
    @Inject EntitlementService _entitlementService;
    @Inject HttpUtils _httpUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject FileUtils _fileUtils;

    private final FolioPart<?> _part;

    public PartDownload(FolioPart<?> part) {
        super(true);
        _part = part;
        // Progress starts with the part's download size as its total, so the operation can report
        // how far it has got.
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        setProgress(new Progress(part));
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_part);
    }

    public FolioPart<?> getPart() {
        return _part;
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_networkUtils.isOnline()) {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network to download " + _part);
        }
        // An installed version above -1 marks the part's download as started.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());

        File tempFile = _part.getTempFile(_key);
        download(tempFile);
        checkForInterruption();
        validate(tempFile);
        checkForInterruption();
        extract(tempFile);

        // Installed is set only after a full extraction; any throw above leaves the part not
        // installed, with its temp file kept unless validation deleted it.
        _part.setInstalled(_key, true);
        if (!tempFile.delete()) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete %s", tempFile);
        }
    }

    private void download(File tempFile) throws Exception {
        // A missing temp file has length 0, so a first attempt asks for the whole archive.
        long recordedBytes = tempFile.length();
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // The entitlement ticket travels as a request parameter on every attempt, including
        // resumed ones.
        parameters.add(new BasicNameValuePair("ticket", String.valueOf(_entitlementService.getTicket())));
        String url = _distributionService.getPartUrl(_part.getFolio(), _part.getId());
        HttpURLConnection connection = _httpUtils.createConnection(url, parameters, recordedBytes);
        if (connection == null) {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection to " + url);
        }
        try {
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to reach " + url, e);
            }
            // A 416 means nothing is left past the requested offset; it counts as done only when
            // bytes exist and either the size is unknown or they match it, such as 5000 recorded
            // for a 5000-byte part. Any other 416 falls through to the failure below.
            if (status == 416 && recordedBytes > 0
                    && (_part.getDownloadSize() < 0 || recordedBytes == _part.getDownloadSize())) {
                // The temp file already holds the whole archive.
                return;
            }
            if (!HttpUtils.isHttpSuccessful(status)) {
                throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Part download failed for " + _part,
                        null, connection.getURL(), status);
            }
            // A server that ignores the range sends the whole archive again.
            boolean append = HttpUtils.canSupportRange(status);
            // Appending keeps the earlier bytes and counts them as downloaded; otherwise the file
            // is overwritten from zero and progress restarts at 0.
            long downloaded = append ? recordedBytes : 0;
            long contentLength = connection.getContentLength();
            // The expected end is absolute: 4000 bytes resumed plus a Content-Length of 6000 gives
            // 10000. With no length given it is -1 and the short-read check below is skipped.
            long expectedEnd = contentLength < 0 ? -1 : downloaded + contentLength;
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(tempFile, append);
            } catch (IOException e) {
                // The input is closed here because the finally below only covers streams that were
                // both opened.
                in.close();
                throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
            }
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = readFrom(in, buffer)) != -1) {
                    writeTo(out, buffer, read);
                    downloaded += read;
                    // Each buffer updates progress with the running total, including bytes from
                    // earlier sessions.
                    updateProgress(getProgress().withDownloaded(downloaded));
                    // A pause or cancel stops the loop after a whole buffer has been written, so
                    // the temp file holds only complete writes and a resume can continue from its
                    // length.
                    checkForInterruption();
                }
            } finally {
                in.close();
                out.close();
            }
            if (expectedEnd >= 0 && downloaded < expectedEnd) {
                // The bytes received so far stay in the temp file; the next attempt asks for the rest.
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                        "The download of " + _part + " broke off at " + downloaded + " of " + expectedEnd + " bytes");
            }
        } finally {
            // The connection is closed on every path, including the early return for a 416.
            connection.disconnect();
        }
    }

    /**
     * The archive must have the part's size and md5, where the manifest gives them.
     */
    private void validate(File tempFile) throws PartDownloadException {
        // A negative size means the manifest gives none, and the size check is skipped; a null or
        // empty md5 likewise skips the md5 check.
        long expectedSize = _part.getDownloadSize();
        if (expectedSize >= 0 && tempFile.length() != expectedSize) {
            // A mismatched archive is deleted, so the next attempt downloads it afresh rather than
            // resuming from corrupt bytes.
            deleteQuietly(tempFile);
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                    "Downloaded " + tempFile.length() + " bytes of " + _part + ", expected " + expectedSize);
        }
        String expectedMd5 = _part.getMd5();
        if (expectedMd5 != null && !expectedMd5.isEmpty()) {
            String md5 = md5Of(tempFile);
            // The comparison ignores case because md5Of always produces lowercase hex.
            if (!expectedMd5.equalsIgnoreCase(md5)) {
                deleteQuietly(tempFile);
                throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                        "The md5 of " + _part + " is " + md5 + ", expected " + expectedMd5);
            }
        }
        // Validated is set to the whole file length at once, since both checks look at the whole
        // file.
        updateProgress(getProgress().withValidated(tempFile.length()));
    }

    private void extract(File tempFile) throws PartDownloadException {
        File root = _part.getRoot();
        if (root == null) {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage for " + _part);
        }
        _fileUtils.ensureDirExists(root);
        long total = tempFile.length();
        long extracted = 0;
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(tempFile));
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            // The trailing separator makes the check below require a path inside root; a sibling
            // folder whose name only starts with root's name does not pass.
            String rootPath = root.getCanonicalPath() + File.separator;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // Any entry whose canonical path lands outside root aborts extraction as an
                // IOException, which is turned into an extraction failure.
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("Entry outside the part's folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    _fileUtils.ensureDirExists(target);
                    continue;
                }
                _fileUtils.ensureDirExists(target.getParentFile());
                // Existing files with the same path are overwritten, not appended to.
                OutputStream out = new FileOutputStream(target);
                try {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                // Extraction progress advances by each entry's compressed size, which may be -1
                // when unknown and then counts as 0. The total is capped at the archive length, so
                // it can never pass the archive's size.
                extracted = Math.min(total, extracted + Math.max(0, entry.getCompressedSize()));
                updateProgress(getProgress().withExtracted(extracted));
            }
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract " + _part, e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to close %s", tempFile);
                }
            }
        }
        // Progress ends at the full archive length even when the compressed sizes added up to
        // less.
        updateProgress(getProgress().withExtracted(total));
    }

    private int readFrom(InputStream in, byte[] buffer) throws PartDownloadException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            // A read failure is reported as a network error and a write failure as a storage
            // error, so the two causes stay apart.
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "The download of " + _part + " broke off", e);
        }
    }

    private void writeTo(OutputStream out, byte[] buffer, int length) throws PartDownloadException {
        try {
            out.write(buffer, 0, length);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write the download of " + _part, e);
        }
    }

    private static String md5Of(File file) throws PartDownloadException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte is masked to 0 to 255 and written as two lowercase hex digits, so a
            // 16-byte MD5 gives 32 characters.
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to read " + file, e);
        } catch (NoSuchAlgorithmException e) {
            // MD5 support is assumed to always exist, so its absence is treated as a program error
            // rather than a download failure.
            throw new IllegalStateException(e);
        }
    }

    private static void deleteQuietly(File file) {
        if (!file.delete()) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete %s", file);
        }
    }

    @Override
    public String toString() {
        return "[PartDownload " + _part + "]";
    }

    /**
     * Totals for a part: bytes downloaded (counting earlier sessions), validated and extracted.
     */
    public static class Progress implements Cloneable {
        /**
         * The with methods return changed copies, so a snapshot already handed to updateProgress
         * never changes afterward.
         */
        protected long _totalBytes;
        protected long _bytesDownloaded;
        protected long _bytesValidated;
        protected long _bytesExtracted;
        private final Content<?> _content;

        public Progress(long totalBytes, Content<?> content) {
            _totalBytes = totalBytes;
            _content = content;
        }

        public Progress(FolioPart<?> part) {
            // A part with unknown or zero size gets a total of 1, so the total is never zero or
            // negative; a size of -1 gives 1.
            this(Math.max(part.getDownloadSize(), 1), part);
        }

        public long getTotalBytes() {
            return _totalBytes;
        }

        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        public long getBytesValidated() {
            return _bytesValidated;
        }

        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        public Content<?> getContent() {
            return _content;
        }

        Progress withDownloaded(long bytes) {
            Progress p = clone();
            p._bytesDownloaded = bytes;
            return p;
        }

        Progress withValidated(long bytes) {
            Progress p = clone();
            p._bytesValidated = bytes;
            return p;
        }

        Progress withExtracted(long bytes) {
            Progress p = clone();
            p._bytesExtracted = bytes;
            return p;
        }

        @Override
        public Progress clone() {
            // The copy shares the same content object; only the counters are copied by value.
            Progress p = new Progress(_totalBytes, _content);
            p._bytesDownloaded = _bytesDownloaded;
            p._bytesValidated = _bytesValidated;
            p._bytesExtracted = _bytesExtracted;
            return p;
        }
    }
}
