// Stand-in for the application server's scheduler task contract: a class the scheduler creates
// by name and runs.
package com.me.as.framework.server.scheduler;

import java.util.Properties;

public interface ASSchedulerExecutionInterface {

    void executeTask(Properties props);
}
