package com.mellator.common.db;

/**
 * Column names for event messages. message_key is what marks an event as read, so it has to be
 * unique per event; is_read keeps that state per row.
 */
public interface EventMessageTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_EVENT_MESSAGE = "table_event_messages";
    public static final String COL_EVENT_MESSAGE_ID = COL_ID;

    /**
     * Key to uniquely identify an event - this key is needed to mark certain event as being read
     * by the customer.
     * <p/>
     * <Type>: STRING
     */
    public static final String COL_EVENT_MESSAGE_KEY = "message_key";
    /**
     * Flag to determine whether the message was already read by the customer to avoid "spamming" them
     * with the same messages over and over again - it should be totally up to themselves to decide
     * when to remove a message.
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_EVENT_MESSAGE_IS_READ = "is_read";
    /**
     * <Type>: INTEGER
     */
    public static final String COL_EVENT_MESSAGE_SEVERITY = "severity";
    /**
     * The actual message content
     * <p/>
     * <Type>: STRING
     */
    public static final String COL_EVENT_MESSAGE_DESCRIPTION = "message";
    /**
     * <Type>: STRING
     */
    public static final String COL_EVENT_MESSAGE_URL = "url";
    /**
     * <Type>: INTEGER
     */
    public static final String COL_EVENT_MESSAGE_EPOCH_TIME = "epoch_time";
    /**
     * <Type>: INTEGER
     */
    public static final String COL_EVENT_MESSAGE_CREATION_TIME = "creation_time";
}
