// Stand-in for the application server's named processing queue.
package com.me.as.framework.server.queue;

public interface ASQueue {

    /** Queues the item; it is processed later, in the order added. */
    void addToQueue(ASQueueData data);
}
