package lu.solronix.services.cci;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic record exchanged through the connections: a name, a value and
 * sub-records by name.
 */
public class Record {

    private String name;
    private Object value;
    private String eventId;
    /**
     * A LinkedHashMap keeps sub-records in the order they were first added. Adding one under an
     * existing name replaces it but keeps its place.
     */
    private final Map<String, Record> records = new LinkedHashMap<String, Record>();

    /**
     * Constructs an empty record.
     */
    public Record() {
        this(null, null);
    }

    /**
     * Constructs a record without value.
     *
     * @param name the record name
     */
    public Record(final String name) {
        this(name, null);
    }

    /**
     * Constructs a record.
     *
     * @param name the record name
     * @param value the record value
     */
    public Record(final String name, final Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the record name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the record name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the record value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the record value
     */
    public void setValue(final Object value) {
        this.value = value;
    }

    /**
     * @return the event id of the record
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * @param eventId the event id of the record
     */
    public void setEventId(final String eventId) {
        this.eventId = eventId;
    }

    /**
     * Adds a sub-record under its name.
     *
     * @param record the sub-record
     */
    public void addRecord(final Record record) {
        // The key is the name at the time of adding, so renaming the sub-record later does not
        // move it. A null name is one key like any other.
        records.put(record.getName(), record);
    }

    /**
     * Adds sub-records under their keys.
     *
     * @param newRecords the sub-records by name
     */
    public void addRecords(final Map<String, ? extends Record> newRecords) {
        // The map's keys are used, not the records' own names, so the two may differ.
        records.putAll(newRecords);
    }

    /**
     * Gives the sub-record of the given name.
     *
     * @param recordName the name of the sub-record
     * @return the sub-record, or null if there is none of that name
     */
    public Record getRecordValue(final String recordName) {
        return records.get(recordName);
    }

    /**
     * @return the sub-records by name
     */
    public Map<String, Record> getRecords() {
        // This returns the live map, so changes made through it change this record.
        return records;
    }
}
