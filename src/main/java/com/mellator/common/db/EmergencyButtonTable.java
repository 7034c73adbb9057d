package com.mellator.common.db;

/**
 * Column names for stored emergency buttons; KEY_BUTTON_KEY identifies the button type, not the
 * row.
 */
public interface EmergencyButtonTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_NAME_EMERGENCY_BUTTONS = "table_emergency_buttons";

    /**
     * <Type>: STRING
     */
    public static final String KEY_BUTTON_TEXT = "button_text";
    /**
     * Used to identify to button type explicitly
     * <p/>
     * <Type>: STRING
     */
    public static final String KEY_BUTTON_KEY = "button_key";
    /**
     * <Type>: STRING
     */
    public static final String KEY_EMERGENCY_PHONE_NUMBER = "emergency_phone_number";
}
