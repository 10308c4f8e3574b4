package com.dorrenex.libs.sqlite;

/**
 * An application can register an existing SQLiteUpdateListener in order
 * to receive UPDATE, DELETE and INSERT events in Java.
 */
public interface SQLiteUpdateListener {

    /**
     * Passed first to onUpdate to say which of the three row changes fired the event.
     */
    static enum Type {
        INSERT, DELETE, UPDATE;
    }

    /**
     * Called when a row is inserted, deleted or updated.
     * 
     * @param type the kind of change
     * @param database the database name
     * @param table the table name
     * @param rowid the id of the affected row
     */
    void onUpdate(Type type, String database, String table, long rowid);
}
