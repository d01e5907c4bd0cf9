package lu.solronix.services.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File utilities.
 */
public final class FileAccess {

    private FileAccess() {
    }

    /**
     * @param f the file to test
     * @return true if it is an existing file
     */
    public static boolean isFile(final File f) {
        return f != null && f.isFile();
    }

    /**
     * Stamps a file name with the current date, put before its last '.'.
     *
     * @param name the file name
     * @param pattern the date pattern ({@link SimpleDateFormat})
     * @return the stamped name
     */
    public static String buildStampedFilename(final String name, final String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and must not
        // be shared between threads.
        final String stamp = new SimpleDateFormat(pattern).format(new Date());
        // The stamp goes before the last '.', so "a.tar.gz" keeps only ".gz" after it. A name with
        // no dot gets the stamp at its end. A name starting with its only dot, like ".cfg", gets
        // the stamp in front.
        final int dot = name.lastIndexOf('.');
        // With pattern "_yyyyMMdd", "in.csv" becomes "in_" plus eight date digits plus ".csv".
        return dot < 0 ? name + stamp : name.substring(0, dot) + stamp + name.substring(dot);
    }

    /**
     * Moves a file.
     *
     * @param from the file to move
     * @param to the new file
     * @param preserve true to keep the last-modified date
     * @return the new file
     * @throws IOException if the file can't be moved
     */
    public static File renameFile(final File from, final File to, final boolean preserve)
            throws IOException {
        // Read before the move, since File.lastModified gives 0 once the source path no longer
        // exists.
        final long lastModified = from.lastModified();
        // An existing target is overwritten rather than making the move fail.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return keepDate(to, lastModified, preserve);
    }

    /**
     * Copies a file.
     *
     * @param from the file to copy
     * @param to the copy
     * @param append true to append to the copy rather than replace it
     * @param preserve true to keep the last-modified date
     * @return the copy
     * @throws IOException if the file can't be copied
     */
    public static File copyFile(final File from, final File to, final boolean append,
            final boolean preserve) throws IOException {
        // The whole source is held in memory. The date is not kept here, because the copy's date
        // must come from the source, not from the target's former date.
        writeFile(to, Files.readAllBytes(from.toPath()), append, false);
        return keepDate(to, from.lastModified(), preserve);
    }

    /**
     * Writes bytes to a file.
     *
     * @param file the file
     * @param data the bytes to write
     * @param append true to append to the file rather than replace it
     * @param preserve true to keep the last-modified date of an existing file
     * @return the file
     * @throws IOException if the file can't be written
     */
    public static File writeFile(final File file, final byte[] data, final boolean append,
            final boolean preserve) throws IOException {
        // File.lastModified is 0 for a file that does not exist yet, so a new file never has its
        // date reset.
        final long lastModified = file.lastModified();
        // CREATE makes a missing file. The last option either appends or cuts an existing file to
        // zero before writing.
        Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        return keepDate(file, lastModified, preserve && lastModified > 0);
    }

    private static File keepDate(final File file, final long lastModified, final boolean preserve)
            throws IOException {
        // setLastModified reports failure only by returning false. The content has already been
        // moved or written when this throws.
        if (preserve && !file.setLastModified(lastModified)) {
            throw new IOException("La date du fichier '" + file.getAbsolutePath()
                    + "' n'a pas pu être conservée.");
        }
        return file;
    }
}
