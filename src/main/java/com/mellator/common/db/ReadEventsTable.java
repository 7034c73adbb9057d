/*
 * Column names for a table with one string key column, read_event_key, per row.
 */
package com.mellator.common.db;

public interface ReadEventsTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_READ_EVENTS = "table_read_events";

    /**
     * <Type>: STRING
     */
    public static final String COL_KEY = "read_event_key";

}
