// Stand-in for the application server's queue processor base class: one instance is created per
// item, given the item and the queue name, then asked to process it.
package com.me.as.framework.server.queue;

public abstract class ASQueueDataProcessor {

    protected ASQueueData qData;
    protected String queueName;

    public abstract void processData(ASQueueData data);
}
