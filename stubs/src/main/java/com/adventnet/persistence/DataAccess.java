// Stand-in for the application server's persistence/query API: static access to the store and its transactions.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public final class DataAccess {
    private static final StoreTransactionManager TRANSACTION_MANAGER = new StoreTransactionManager();

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return InMemoryStore.getInstance().getPersistence().get(query);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return InMemoryStore.getInstance().getPersistence().update(dataObject);
    }

    /** Sets the query's columns on every row matching its criteria; returns how many rows matched. */
    public static int update(UpdateQuery query) throws DataAccessException {
        if (!(query instanceof UpdateQueryImpl)) {
            throw new DataAccessException("Unsupported update query " + query);
        }
        return InMemoryStore.getInstance().update((UpdateQueryImpl) query);
    }

    /** One transaction per thread: rollback restores the whole store to its state at begin(), commit keeps it. */
    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    private static final class StoreTransactionManager implements TransactionManager {
        private final ThreadLocal<Object> snapshot = new ThreadLocal<>();
        private final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<>();

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (snapshot.get() != null) {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            snapshot.set(InMemoryStore.getInstance().snapshot());
            rollbackOnly.remove();
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            Object before = snapshot.get();
            if (before == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            snapshot.remove();
            if (Boolean.TRUE.equals(rollbackOnly.get())) {
                rollbackOnly.remove();
                InMemoryStore.getInstance().restore(before);
                throw new RollbackException("Transaction was marked for rollback");
            }
        }

        @Override
        public void rollback() throws SystemException {
            Object before = snapshot.get();
            if (before == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            snapshot.remove();
            rollbackOnly.remove();
            InMemoryStore.getInstance().restore(before);
        }

        @Override
        public int getStatus() {
            if (snapshot.get() == null) {
                return Status.STATUS_NO_TRANSACTION;
            }
            return Boolean.TRUE.equals(rollbackOnly.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        @Override
        public Transaction getTransaction() {
            // Always null in this stub, even during a transaction; JTA returns the calling
            // thread's Transaction.
            return null;
        }

        /**
         * Ignores its argument in this stub; JTA resume binds that transaction to the calling
         * thread.
         */
        @Override
        public void resume(Transaction transaction) {
        }

        @Override
        public void setRollbackOnly() {
            if (snapshot.get() == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            rollbackOnly.set(Boolean.TRUE);
        }

        /**
         * Ignored in this stub, so nothing times out; JTA applies the timeout to transactions
         * begun later on the thread.
         */
        @Override
        public void setTransactionTimeout(int seconds) {
        }

        @Override
        public Transaction suspend() {
            // Returns null and keeps the thread's transaction in this stub; JTA detaches it and
            // returns it.
            return null;
        }
    }
}
