// Stand-in for the application server's queue manager: one queue per name, each worked by one
// daemon thread that hands items, in order, to the processor class bound to that name.
package com.me.as.framework.server.queue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ASQueueHandler {

    private static final Logger LOGGER = Logger.getLogger(ASQueueHandler.class.getName());
    private static final Map<String, NamedQueue> QUEUES = new ConcurrentHashMap<>();

    private ASQueueHandler() {
    }

    public static ASQueue getQueue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("queue name is null");
        }
        return QUEUES.computeIfAbsent(name, NamedQueue::new);
    }

    /**
     * Launcher hook: binds the queue name to a processor class (an ASQueueDataProcessor with a
     * no-arg constructor). Items added before the binding wait for it.
     */
    public static void bindProcessor(String queueName, String processorClassName) {
        ((NamedQueue) getQueue(queueName)).bind(processorClassName);
    }

    private static final class NamedQueue implements ASQueue {

        private final String name;
        private final BlockingQueue<ASQueueData> items = new LinkedBlockingQueue<>();
        private String processorClassName;

        NamedQueue(String name) {
            this.name = name;
            Thread worker = new Thread(this::work, "as-queue-" + name);
            worker.setDaemon(true);
            worker.start();
        }

        @Override
        public void addToQueue(ASQueueData data) {
            if (data == null) {
                throw new IllegalArgumentException("queue data is null");
            }
            items.add(data);
        }

        synchronized void bind(String className) {
            processorClassName = className;
            notifyAll();
        }

        private synchronized String awaitProcessor() throws InterruptedException {
            while (processorClassName == null) {
                wait();
            }
            return processorClassName;
        }

        private void work() {
            try {
                while (true) {
                    ASQueueData data = items.take();
                    process(awaitProcessor(), data);
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Queue worker {0} interrupted; stopping", name);
            }
        }

        private void process(String className, ASQueueData data) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = ASQueueHandler.class.getClassLoader();
                }
                ASQueueDataProcessor processor = Class.forName(className, true, loader)
                        .asSubclass(ASQueueDataProcessor.class).getDeclaredConstructor().newInstance();
                processor.qData = data;
                processor.queueName = name;
                processor.processData(data);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Queue " + name + ": processing of " + data.fileName + " failed", t);
            }
        }
    }
}
