package lu.solronix.services.cci;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Record of a zip file: each entry of the archive is a sub-record whose value
 * is the bytes of the entry.
 */
public class ZipFileRecord extends FileRecord {

    /**
     * Constructs the record of a zip file.
     *
     * @param file the zip file
     * @param directAccess see {@link FileRecord#FileRecord(File, boolean)}
     * @throws IOException if the file can't be read as a zip
     */
    public ZipFileRecord(final File file, final boolean directAccess) throws IOException {
        super(file, directAccess);
        // The archive is always read through getContent. In direct access that means the file is
        // read here once, and every entry is kept in memory.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(getContent()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries are skipped. An entry name keeps its path inside the archive,
                // and a repeated name replaces the earlier sub-record.
                if (!entry.isDirectory()) {
                    // readAllBytes reads only the current entry, up to its end.
                    addRecord(new Record(entry.getName(), zis.readAllBytes()));
                }
            }
        }
    }
}
