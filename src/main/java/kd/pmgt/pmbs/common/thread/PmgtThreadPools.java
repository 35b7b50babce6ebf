package kd.pmgt.pmbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 工程项目线程池
 */
public class PmgtThreadPools {

    /**
     * Six worker threads, all carrying the same name. They are daemon threads, so queued report
     * work does not keep the JVM alive.
     */
    public static final ExecutorService PROJECT_REPORT_POOL = Executors.newFixedThreadPool(6, task -> {
        Thread thread = new Thread(task, "pmgt-project-report");
        thread.setDaemon(true);
        return thread;
    });
}
