/*
 * Builds buffered file input and output streams, zip readers over any input stream and MD5
 * digests, behind an injectable singleton. MonitoredInputStream wraps another stream and counts
 * the bytes it passes on. createMonitoredFileInputStream stacks that counter on a buffered file
 * stream with a chosen buffer size.
 */
package pl.evdedex.kuchnia.google.play.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {}

    public InputStream createFileInputStream(File file)
            throws FileNotFoundException {
        // Uses BufferedInputStream's default buffer size; the overload below lets the caller
        // choose it.
        return new BufferedInputStream(new FileInputStream(file));
    }

    public InputStream createFileInputStream(File file, int bufferSize)
            throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    public static class MonitoredInputStream extends InputStream {
        private int _bytesRead = 0;
        /**
         * The wrapped stream; every read and the close call are passed on to it.
         */
        private final InputStream _fos;

        public MonitoredInputStream(InputStream fos)
                throws FileNotFoundException {
            _fos = fos;
        }

        @Override
        public int read() throws IOException {
            int result = _fos.read();
            // A return of -1 marks end of stream, so only real bytes raise the count.
            if (result != -1) {
                ++_bytesRead;
            }

            return result;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int bytesRead = _fos.read(buffer);
            _bytesRead += bytesRead;

            return bytesRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length)
                throws IOException {
            int bytesRead = _fos.read(buffer, offset, length);
            _bytesRead += bytesRead;

            return bytesRead;
        }

        @Override
        public void close() throws IOException {
            // Closing the counter also closes the wrapped stream, and with it any buffered file
            // stream beneath.
            _fos.close();
            super.close();
        }
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file,
                                                               int bufferSize) throws FileNotFoundException {

        // Layers go FileInputStream, then BufferedInputStream with bufferSize, then the counter on
        // top. The count therefore tracks bytes handed to the caller, not the buffer-sized chunks
        // read from the file.
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }


    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        // With append true, writes go after the existing content; with false, the file is
        // truncated. Output is buffered, so data reaches the file only on flush or close.
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    public MessageDigest getMD5Digest()
            throws NoSuchAlgorithmException {
        // Each call returns a new digest object, so callers never share digest state; it throws
        // NoSuchAlgorithmException if no provider supplies MD5.
        return MessageDigest.getInstance("MD5");
    }
}
