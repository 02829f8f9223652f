// Stand-in for the application server's persistence/query API: the checked error of store operations.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
