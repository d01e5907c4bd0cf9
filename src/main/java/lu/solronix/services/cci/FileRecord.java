package lu.solronix.services.cci;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Record of a file: its name is the file name, its value the file.
 */
public class FileRecord extends Record {

    private final byte[] content;

    /**
     * Constructs the record of a file.
     *
     * @param file the file
     * @param directAccess true to read the content from the file when asked
     *  (the file must stay), false to read it at once
     * @throws IOException if the file can't be read
     */
    public FileRecord(final File file, final boolean directAccess) throws IOException {
        super(file.getName(), file);
        // With direct access nothing is read here and content stays null. The file must then still
        // exist whenever getContent is called.
        content = directAccess ? null : Files.readAllBytes(file.toPath());
    }

    /**
     * Gives the content of the file.
     *
     * @return the bytes of the file
     * @throws IOException if the file can't be read
     */
    public byte[] getContent() throws IOException {
        // In direct access the file is read again on every call, so a changed file gives changed
        // bytes.
        return content != null ? content : Files.readAllBytes(((File) getValue()).toPath());
    }
}
