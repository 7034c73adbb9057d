package com.mellator.common.db;

/**
 * Column names for received SMS; smsc_timestamp may be NULL, and 0 in netmcc or netmnc means no
 * valid code.
 */
public interface ReceivedSmsTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_RECEIVED_SMS = "table_received_sms";

    /**
     * <Type>: STRING
     */
    public static final String COL_SENDER = "sender";
    /**
     * <Type>: STRING
     */
    public static final String COL_SMSC = "smsc";
    /**
     * <Type>: STRING
     */
    public static final String COL_BODY = "body";
    /**
     * <Type>: INTEGER
     */
    public static final String COL_TS = "timestamp";

    /**
     * Note: might not be present in SMS - hence might be NULL as well!
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_SMSC_TS = "smsc_timestamp";

    /**
     * 0 is not a valid mcc
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_NETMCC = "netmcc";
    /**
     * 0 is not a valid mnc
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_NETMNC = "netmnc";
}
