package com.mellator.common.db;

/**
 * contact_id has the same column name as in FavoritesTable, linking each number to its favorite
 * contact.
 */
public interface FavoritesPhoneNumberTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_FAVORITES_PHONENUMBER = "table_favorites_phonenumber";

    /**
     * Id of the favorite contact
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_CONTACT_ID = "contact_id";
    /**
     * content of this phonenumber
     * <p/>
     * <Type>: STRING
     */
    public static final String COL_PHONENUMBER = "phonenumber";
}
