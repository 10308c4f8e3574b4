package com.dorrenex.libs.sqlite;

/**
 * SQLiteCommitListener
 * 
 * An application can register an existing SQLiteCommitListener in order
 * to receive commits and rollbacks of transactions in Java.
 */
public interface SQLiteCommitListener {

    /**
     * Called when a transaction is committed.
     */
    public abstract void onCommit();

    /**
     * Called when a transaction is rolled back.
     */
    public abstract void onRollback();
}
