package lu.solronix.services.cci.http.multipart;

import java.util.LinkedHashMap;
import java.util.Map;

import lu.solronix.services.cci.Record;

/**
 * Record of a multipart/form-data message: its fields and its files, each a
 * record named after its part. A file's value is its path (String), its bytes
 * (byte[]) or an InputStream.
 */
public class MultiPartRecord extends Record {

    /**
     * Fields and files are kept in separate maps, each in insertion order. A repeated name
     * replaces the earlier entry in its own map only.
     */
    private final Map<String, Record> fields = new LinkedHashMap<String, Record>();
    private final Map<String, Record> files = new LinkedHashMap<String, Record>();

    /**
     * Constructs an empty multipart record.
     *
     * @param name the record name
     */
    public MultiPartRecord(final String name) {
        // addField and addFile do not touch the inherited sub-record map.
        super(name);
    }

    /**
     * @param field the field to add (its value a String)
     */
    public void addField(final Record field) {
        fields.put(field.getName(), field);
    }

    /**
     * @param file the file to add
     */
    public void addFile(final Record file) {
        files.put(file.getName(), file);
    }

    /**
     * @return the fields by name
     */
    public Map<String, Record> getFields() {
        return fields;
    }

    /**
     * @return the files by name
     */
    public Map<String, Record> getFiles() {
        return files;
    }
}
