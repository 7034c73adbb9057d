package com.mellator.common.db;

/**
 * Stores only the keys of events already read.
 */
public interface ReadEventsTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_NAME_READ_EVENTS = "table_read_events";

    /**
     * <Type>: STRING
     */
    public static final String KEY_READ_EVENT_KEY = "read_event_key";

}
