/*
 * Base for pooled connections that accepts statement event listeners but ignores them. Subclasses
 * supply the remaining PooledConnection methods.
 */
package com.dorrenex.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        // no-op.
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        // no-op.
    }

}
