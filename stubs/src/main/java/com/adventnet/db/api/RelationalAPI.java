// Stand-in for the application server's persistence/query API: SQL-style access returning DataSets.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.InMemoryStore;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

public final class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A connection whose methods do nothing: the store needs none. */
    public Connection getConnection() throws SQLException {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "toString":
                            return "InMemoryConnection";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            break;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return Boolean.FALSE;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    if (type == long.class) {
                        return 0L;
                    }
                    return null;
                });
    }

    /** Runs the query; counts appear under their aliases, other columns under their alias or name. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        // The connection argument is ignored.
        try {
            return InMemoryStore.getInstance().executeQuery(query);
        } catch (DataAccessException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
