package com.mellator.common.db;

/**
 * Column names for stored emergency buttons; COL_KEY identifies the button type, not the
 * row.
 */
public interface EmergencyButtonTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_EMERGENCY_BUTTONS = "table_emergency_buttons";

    /**
     * <Type>: STRING
     */
    public static final String COL_BUTTON_TEXT = "button_text";
    /**
     * Used to identify to button type explicitly
     * <p/>
     * <Type>: STRING
     */
    public static final String COL_KEY = "button_key";
    /**
     * <Type>: STRING
     */
    public static final String COL_EMERGENCY_PHONE_NUMBER = "emergency_phone_number";
}
