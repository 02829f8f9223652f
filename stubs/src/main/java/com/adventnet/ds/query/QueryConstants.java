// Stand-in for the application server's persistence/query API: comparator numbers used by Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int GREATER_THAN = 5;
    int IN = 8;
}
