package lu.solronix.services.cci.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data body; the {@code ...Size} methods give the
 * byte count that the matching write would write.
 */
public class MultiPartFormOutputStream {

    /**
     * Multipart lines end with CR LF. Every size count below relies on this newline being 2 bytes.
     */
    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";

    private final OutputStream out;
    private final String boundary;

    /**
     * Constructs a writer of multipart/form-data.
     *
     * @param out the stream written to
     * @param boundary the boundary between the parts
     */
    public MultiPartFormOutputStream(final OutputStream out, final String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    /**
     * @return a new boundary
     */
    public static String createBoundary() {
        // The boundary is 20 dashes followed by nanoTime in hex; for example, 255 gives
        // "--------------------ff". It must not appear inside any part's content.
        return "--------------------" + Long.toString(System.nanoTime(), 16);
    }

    /**
     * @param boundary the boundary between the parts
     * @return the content type of a multipart/form-data body
     */
    public static String getContentType(final String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Writes a field.
     *
     * @param name the field name
     * @param value the field value
     * @throws IOException if the stream can't be written
     */
    public void writeField(final String name, final String value) throws IOException {
        out.write(field(name, value));
    }

    /**
     * @param name the field name
     * @param value the field value
     * @return the byte count that {@link #writeField(String, String)} writes
     */
    public long writeFieldSize(final String name, final String value) {
        // This builds the same bytes that writeField writes, so the count matches exactly,
        // multi-byte UTF-8 included: "é" counts as 2 bytes.
        return field(name, value).length;
    }

    /**
     * Writes a file part.
     *
     * @param name the part name
     * @param mimeType the content type (null for application/octet-stream)
     * @param file the file, whose name is given to the part
     * @throws IOException if the file can't be read or the stream written
     */
    public void writeFile(final String name, final String mimeType, final File file)
            throws IOException {
        // The file stream is opened and closed here. The InputStream overload leaves its stream to
        // the caller.
        try (InputStream in = new FileInputStream(file)) {
            writeFile(name, mimeType, file.getName(), in);
        }
    }

    /**
     * Writes a file part.
     *
     * @param name the part name
     * @param mimeType the content type (null for application/octet-stream)
     * @param fileName the file name given to the part
     * @param data the content
     * @throws IOException if the stream can't be written
     */
    public void writeFile(final String name, final String mimeType, final String fileName,
            final byte[] data) throws IOException {
        out.write(fileHeader(name, mimeType, fileName));
        out.write(data);
        out.write(bytes(NEWLINE));
    }

    /**
     * Writes a file part.
     *
     * @param name the part name
     * @param mimeType the content type (null for application/octet-stream)
     * @param fileName the file name given to the part
     * @param in the content, read to its end
     * @throws IOException if the content can't be read or the stream written
     */
    public void writeFile(final String name, final String mimeType, final String fileName,
            final InputStream in) throws IOException {
        out.write(fileHeader(name, mimeType, fileName));
        // transferTo reads the stream to its end but does not close it.
        in.transferTo(out);
        out.write(bytes(NEWLINE));
    }

    /**
     * @param name the part name
     * @param mimeType the content type
     * @param fileName the file name given to the part
     * @param data the content
     * @return the byte count that the matching write writes
     */
    public long writeFileSize(final String name, final String mimeType, final String fileName,
            final byte[] data) {
        // NEWLINE.length() counts characters, which equal bytes here because CR and LF are ASCII.
        // For example, a 120-byte header plus 1000 data bytes plus 2 gives 1122.
        return fileHeader(name, mimeType, fileName).length + data.length + NEWLINE.length();
    }

    /**
     * @param name the part name
     * @param mimeType the content type
     * @param fileName the file name given to the part
     * @param in the content, read to its end (and closed)
     * @return the byte count that the matching write writes
     * @throws IOException if the content can't be read
     */
    public long writeFileSize(final String name, final String mimeType, final String fileName,
            final InputStream in) throws IOException {
        // The stream is read to its end and closed to count it, so a fresh stream must be passed
        // to the matching writeFile.
        try (InputStream content = in) {
            return fileHeader(name, mimeType, fileName).length
                    + content.transferTo(OutputStream.nullOutputStream()) + NEWLINE.length();
        }
    }

    /**
     * @return the byte count that {@link #close()} writes
     */
    public long countClose() {
        return closing().length;
    }

    /**
     * Writes the closing boundary and closes the stream.
     *
     * @throws IOException if the stream can't be written
     */
    public void close() throws IOException {
        // The closing boundary has "--" after it. The underlying stream is then closed, so nothing
        // can be written afterwards.
        out.write(closing());
        out.flush();
        out.close();
    }

    /**
     * The part is the boundary line, the disposition line, a blank line, then the value and CR LF.
     * The name goes between quotes as given.
     */
    private byte[] field(final String name, final String value) {
        return bytes(PREFIX + boundary + NEWLINE
                + "Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE
                + NEWLINE + value + NEWLINE);
    }

    /**
     * The header ends with a blank line, so the content follows it directly. A null mimeType
     * becomes application/octet-stream.
     */
    private byte[] fileHeader(final String name, final String mimeType, final String fileName) {
        return bytes(PREFIX + boundary + NEWLINE
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"" + NEWLINE
                + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType)
                + NEWLINE + NEWLINE);
    }

    private byte[] closing() {
        return bytes(PREFIX + boundary + PREFIX + NEWLINE);
    }

    private static byte[] bytes(final String s) {
        // Writes and size counts both encode in UTF-8, which keeps them equal.
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
