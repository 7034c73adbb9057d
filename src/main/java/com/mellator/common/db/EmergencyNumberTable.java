/*
 * Column names for a table of emergency numbers, each row pairing a country code, a tag saying how
 * that code is written, and an emergency type.
 */
package com.mellator.common.db;

public interface EmergencyNumberTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_EMERGENCY_NUMBERS = "table_emergency_numbers";

    /**
     * <Type>: enum CountryCodeType
     */
    public static final String COL_COUNTRY_CODE_TYPE = "country_code_type";

    /**
     * Values stored in COL_COUNTRY_CODE_TYPE, telling which kind of code COL_COUNTRY_CODE holds.
     */
    public static enum CountryCodeType {MCC, ISOCODE}

    /**
     * <Type>: STRING
     */
    public static final String COL_COUNTRY_CODE = "country_code";
    /**
     * <Type>: STRING
     */
    public static final String COL_EMERGENCY_TYPE = "emergency_type";
    /**
     * <Type>: STRING
     */
    public static final String COL_EMERGENCY_NUMBER = "emergency_number";
}
