/*
 * Exercises the file state managers that move files between a remote folder and a working folder.
 * A reading manager takes a remote file's content and renames the remote file with a done
 * extension, optionally stamped with the date. A writing manager stages content in the working
 * folder and then drops it in the remote folder. The tests check the final names, the contents and
 * which files remain afterwards.
 */
package lu.solronix.services.cci.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lu.solronix.services.cci.FileRecord;
import lu.solronix.services.cci.ZipFileRecord;
import lu.solronix.services.cci.exceptions.StatusFileException;

public class FileStateManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File remote;
    private File work;
    /**
     * Same pattern as the "_yyyyMMdd" stamp given to the managers, so the expected names match
     * while the test runs within one day.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void setUp() throws IOException {
        remote = tmp.newFolder("remote");
        work = tmp.newFolder("work");
    }

    /**
     * Writes the content under the remote folder and returns it as a File.
     */
    private File remoteFile(final String name, final byte[] content) throws IOException {
        return Files.write(new File(remote, name).toPath(), content).toFile();
    }

    @Test
    public void readFileCopiesThenMarksTheFileOk() throws Exception {
        final byte[] data = "a;b;c".getBytes(StandardCharsets.UTF_8);
        // Null extensions and the "no" stamp give the defaults checked below. The remote file
        // becomes in.csv.ok with no date, and no working copy is left after reading.
        final FileReadingStateManager fsm = new FileReadingStateManager(remoteFile("in.csv", data), work,
                null, null, "no");
        final FileRecord record = fsm.readFile(false);
        assertArrayEquals(data, record.getContent());
        assertEquals(new File(remote, "in.csv.ok"), fsm.getRemoteFile());
        assertArrayEquals(data, Files.readAllBytes(fsm.getRemoteFile().toPath()));
        assertFalse(new File(remote, "in.csv").exists());
        assertFalse(fsm.getWorkingFile().exists());
        // A second read fails with StatusFileException, because the remote file has already been
        // renamed.
        try {
            fsm.readFile(false);
            fail();
        } catch (final StatusFileException expected) {
            // a file is read once
        }
        final File other = remoteFile("autre.csv", data);
        try {
            // Without a working folder the read throws IOException. The remote file keeps its
            // name, so it is not marked as read.
            new FileReadingStateManager(other, null, null, null, "no").readFile(false);
            fail();
        } catch (final IOException expected) {
            assertTrue(other.exists());
        }
    }

    @Test
    public void readFileStampsTheOkNameAndKeepsTheCopyOnDirectAccess() throws Exception {
        final byte[] data = "x".getBytes(StandardCharsets.UTF_8);
        // The stamp is appended after the whole name "in.csv", then the extension: "in.csv_" plus
        // today's date plus ".done". Reading with true keeps the working copy, named the same way
        // with ".tmp".
        final FileReadingStateManager fsm = new FileReadingStateManager(remoteFile("in.csv", data), work,
                ".tmp", ".done", "_yyyyMMdd");
        final FileRecord record = fsm.readFile(true);
        assertEquals(new File(remote, "in.csv_" + today + ".done"), fsm.getRemoteFile());
        assertTrue(fsm.getRemoteFile().exists());
        assertEquals(new File(work, "in.csv_" + today + ".tmp"), fsm.getWorkingFile());
        assertArrayEquals(data, Files.readAllBytes(fsm.getWorkingFile().toPath()));
        assertArrayEquals(data, record.getContent());
    }

    @Test
    public void readZipFileGivesEachEntry() throws Exception {
        final File zip = new File(remote, "lot.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("A".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("BB".getBytes(StandardCharsets.UTF_8));
        }
        // Each zip entry becomes a record keyed by its entry name, with the entry's bytes as
        // value. The zip itself is renamed with ".ok" like a plain file.
        final ZipFileRecord record = new FileReadingStateManager(zip, work, null, null, "no").readZipFile(false);
        assertEquals(2, record.getRecords().size());
        assertArrayEquals("BB".getBytes(StandardCharsets.UTF_8), (byte[]) record.getRecordValue("b.txt").getValue());
        assertTrue(new File(remote, "lot.zip.ok").exists());
    }

    @Test(expected = IOException.class)
    public void aMissingFileCantBeRead() throws Exception {
        // The constructor fails at once on a file that does not exist, before any read.
        new FileReadingStateManager(new File(remote, "absent.csv"), work, null, null, null);
    }

    @Test
    public void writeFileDropsTheContentWithTheOkExtension() throws Exception {
        final byte[] data = "<out/>".getBytes(StandardCharsets.UTF_8);
        final FileRecord in = new FileRecord(Files.write(tmp.newFile("src.xml").toPath(), data).toFile(), false);

        // When writing, the stamp goes before the last dot, giving "out_" plus the date plus
        // ".xml.ok", unlike the reading manager. After both writes the remote folder holds exactly
        // two files and the working folder none, so the ".part" staging file does not remain.
        new FileWritingStateManager(remote, "out.xml", work, null, ".ok", "no", true).writeFile(in);
        new FileWritingStateManager(remote, "out.xml", work, ".part", ".ok", "_yyyyMMdd", true).writeFile(in);

        assertArrayEquals(data, Files.readAllBytes(new File(remote, "out.xml.ok").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "out_" + today + ".xml.ok").toPath()));
        assertEquals(2, remote.list().length);
        assertEquals(0, work.list().length);
    }
}
