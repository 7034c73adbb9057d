package com.mellator.common.db;

/**
 * Every table contract inherits the rowid column name COL_ID from here.
 */
public interface BaseTable {
    /**
     * The rowid (called "_id" by convention from the original base code)
     * !!Should never be used for business logic and possible become out of sync
     * in an environment with two databases (e.g. cross platform synchronization). !!
     * <p/>
     * !!!Should always have an own id field to identify the records!!!
     * <p/>
     * <Type>: INTEGER
     */
    public static final String COL_ID = "_id";
}
