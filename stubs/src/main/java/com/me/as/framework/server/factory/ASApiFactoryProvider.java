// Stand-in for the application server's API factory: hands out the persistence, file, cache and
// scheduler services the parts use.
package com.me.as.framework.server.factory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.InMemoryStore;
import com.adventnet.persistence.Persistence;
import com.me.as.framework.server.cache.ASCacheAccessAPI;
import com.me.as.framework.server.fileaccess.ASFileAccessAPI;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ASApiFactoryProvider {

    private static final PersistenceAPI PERSISTENCE_API = new PersistenceAPI();
    private static final ASFileAccessAPI FILE_ACCESS_API = new ASFileAccessAPI();
    private static final ASCacheAccessAPI CACHE_ACCESS_API = new ASCacheAccessAPI();
    private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();

    private ASApiFactoryProvider() {
    }

    public static PersistenceAPI getPersistenceAPI() {
        return PERSISTENCE_API;
    }

    public static ASFileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static ASCacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS_API;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER_API;
    }

    /** Access to the store and to a database connection. */
    public static final class PersistenceAPI {

        private PersistenceAPI() {
        }

        public Persistence getPersistence() {
            return InMemoryStore.getInstance().getPersistence();
        }

        public Connection getConnection() throws SQLException {
            return RelationalAPI.getInstance().getConnection();
        }
    }

    /** Runs named tasks on background (daemon) threads. */
    public static final class SchedulerAPI {

        private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
        private final AtomicInteger threadCount = new AtomicInteger();
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "as-scheduler-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        private final List<Future<?>> started = new ArrayList<>();

        private SchedulerAPI() {
        }

        /**
         * Creates an instance of the named ASSchedulerExecutionInterface class (no-arg constructor)
         * and runs its executeTask(props) on a background thread. A class that cannot be created is
         * reported to the caller; an exception from the task itself is logged.
         */
        public void executeAsynchronously(String className, HashMap<String, Object> taskData, Properties props, Object userObject) throws Exception {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ASApiFactoryProvider.class.getClassLoader();
            }
            ASSchedulerExecutionInterface task = Class.forName(className, true, loader)
                    .asSubclass(ASSchedulerExecutionInterface.class).getDeclaredConstructor().newInstance();
            Properties taskProps = props != null ? props : new Properties();
            LOGGER.log(Level.INFO, "Starting task {0}", className);
            Future<?> future = executor.submit(() -> {
                try {
                    task.executeTask(taskProps);
                    LOGGER.log(Level.INFO, "Task {0} finished", className);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Task " + className + " failed", t);
                }
            });
            synchronized (started) {
                started.removeIf(Future::isDone);
                started.add(future);
            }
        }

        /**
         * Launcher hook: waits until every task started so far has finished. Returns false if the
         * time ran out (or the wait was interrupted) first.
         */
        public boolean awaitIdle(long timeoutMillis) {
            List<Future<?>> pending;
            synchronized (started) {
                pending = new ArrayList<>(started);
            }
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            for (Future<?> future : pending) {
                try {
                    future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                } catch (TimeoutException e) {
                    return false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (ExecutionException e) {
                    // already logged by the task wrapper
                }
            }
            return true;
        }
    }
}
