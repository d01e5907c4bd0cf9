package lu.solronix.services.cci.http.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.solronix.services.cci.FileRecord;

/**
 * Reads a multipart body: each part is written to a file and becomes a
 * {@link FileRecord} named after the part.
 */
public class MultipartParser {

    /**
     * The character before "name" keeps the pattern from matching inside "filename=".
     */
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final Map<String, FileRecord> records = new LinkedHashMap<String, FileRecord>();

    /**
     * Reads a multipart body to its end.
     *
     * @param in the body
     * @param boundary the boundary line between the parts, with its leading "--"
     * @param tempDirectory the directory of the part files (null for the
     *  system's temporary directory)
     * @throws IOException if the body can't be read or a file written
     */
    public MultipartParser(final InputStream in, final String boundary, final String tempDirectory)
            throws IOException {
        // The whole body is held in memory.
        final byte[] body = in.readAllBytes();
        final byte[] line = boundary.getBytes(StandardCharsets.ISO_8859_1);
        // A part ends at CR LF followed by the boundary. That CR LF belongs to the delimiter, not
        // to the part's content.
        final byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final File dir = tempDirectory == null ? null : new File(tempDirectory);
        // the first boundary may stand at the very start, without a line break before it
        int start = indexOf(body, line, 0);
        // after a boundary comes a line break, or "--" after the last part
        while (start >= 0 && body[start + line.length] != '-') {
            // The offset skips the boundary and the 2-byte line break after it.
            final int partStart = start + line.length + 2;
            final int end = indexOf(body, delimiter, partStart);
            // A part with no closing delimiter is dropped, and reading stops there.
            if (end < 0) {
                break;
            }
            final int headersEnd = indexOf(body, HEADERS_END, partStart);
            final String headers = new String(body, partStart, headersEnd - partStart,
                    StandardCharsets.UTF_8);
            final Matcher m = NAME.matcher(headers);
            // A part without a name is named after the current record count, so the first record
            // would be "0". A repeated name replaces the earlier record.
            final String name = m.find() ? m.group(1) : String.valueOf(records.size());
            // With a null dir, File.createTempFile uses the system's temporary directory.
            final File file = File.createTempFile("part", ".tmp", dir);
            Files.write(file.toPath(), Arrays.copyOfRange(body, headersEnd + HEADERS_END.length, end));
            // Passing false reads the content into memory now, and the temp file stays on disk.
            final FileRecord record = new FileRecord(file, false);
            record.setName(name);
            records.put(name, record);
            // Adding 2 skips the delimiter's CR LF, so start lands on the next boundary line.
            start = end + 2;
        }
    }

    /**
     * @return the part records by part name
     */
    public Map<String, FileRecord> getRecords() {
        return records;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        // This is a plain byte-by-byte search. It returns -1 when the pattern is longer than the
        // remaining data.
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
