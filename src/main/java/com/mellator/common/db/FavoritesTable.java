package com.mellator.common.db;

/**
 * Column names for contacts chosen as safe contacts; each can be enabled or disabled for
 * notification.
 */
public interface FavoritesTable extends BaseTable {
    /**
     * <Type>: STRING
     */
    public static final String TABLE_FAVORITES = "table_favorites";

    /**
     * Id of the favorite contact
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_CONTACT_ID = "contact_id";
    /**
     * Name of the contact that was selected as safe contact
     * <p/>
     * <Type>: STRING
     */
    public static final String COL_NAME = "name";
    /**
     * Flag to determine if this contact should be notified by itself
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_ENABLED = "enabled";
}
