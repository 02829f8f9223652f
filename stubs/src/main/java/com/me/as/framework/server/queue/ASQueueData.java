// Stand-in for the application server's queue item: the data and a little description of it.
package com.me.as.framework.server.queue;

public class ASQueueData {

    public String fileName;
    public long postTime;
    public Object queueData;
    public int queueDataType;
}
