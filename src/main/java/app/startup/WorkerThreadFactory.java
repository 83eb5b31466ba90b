/*
 * Each thread is a plain new Thread, so its priority and daemon flag come from the thread that
 * creates it.
 */
package app.startup;

import java.util.concurrent.ThreadFactory;

// Makes the worker threads of ExecutorHolder's pool.
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
