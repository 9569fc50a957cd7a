package lv.galrolia.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stream, file and directory helpers.
 */
public final class Stream {

    private static final Logger LOG = LogManager.getLogger(Stream.class);

    private static final int BUFFER_SIZE = 8 * 1024;

    private Stream() {
    }

    /**
     * Closes a stream, reader or writer. A null argument is ignored and a failure to close is only
     * logged, so this can be called from finally blocks.
     *
     * @param closeable object to close, may be null
     */
    public static void closeCloseable(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.debug("closeCloseable: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a stream to its end and closes it.
     *
     * @param inputStream stream to read
     * @return all bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        try {
            return inputStream.readAllBytes();
        } finally {
            closeCloseable(inputStream);
        }
    }

    /**
     * Copies a stream into a file, replacing the file. The input stream is left open.
     *
     * @param inputStream source
     * @param file target file
     * @throws IOException if reading or writing fails
     */
    public static void writeTo(InputStream inputStream, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            inputStream.transferTo(out);
        }
    }

    /**
     * Copies a file into a stream. The output stream is left open.
     *
     * @param file source file
     * @param outputStream target
     * @throws IOException if reading or writing fails
     */
    public static void writeTo(File file, OutputStream outputStream) throws IOException {
        Files.copy(file.toPath(), outputStream);
    }

    /**
     * Feeds a stream to its end into a message digest and closes it.
     *
     * @param inputStream data to digest
     * @param digest digest to update
     * @throws IOException if reading fails
     */
    public static void update(InputStream inputStream, MessageDigest digest) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            closeCloseable(inputStream);
        }
    }

    /**
     * Logs the memory use of this JVM.
     *
     * @param tag text naming the place of the call
     */
    public static void dumpMemory(String tag) {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        LOG.debug(tag + ": memory used: " + (total - free) / 1024 + " KB, free: " + free / 1024
                + " KB, total: " + total / 1024 + " KB, max: " + runtime.maxMemory() / 1024 + " KB");
    }

    /**
     * Creates a new directory with a unique name.
     *
     * @param parent directory to create it in
     * @param prefix start of the new directory's name
     * @return the new, empty directory
     * @throws UncheckedIOException if the directory cannot be created
     */
    public static File uniqueDirectory(File parent, String prefix) {
        try {
            return Files.createTempDirectory(parent.toPath(), prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create a directory in " + parent, e);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. Symbolic links are removed, not
     * followed.
     *
     * @param file file or directory to delete
     * @return true if nothing is left at that path
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            LOG.warn("deleteFile: could not delete " + file.getAbsolutePath());
            return false;
        }
        return true;
    }
}
