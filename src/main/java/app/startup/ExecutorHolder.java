/*
 * Holds an executor with a lock object and a volatile static instance slot. Kind 1 makes a fixed
 * pool of four threads from WorkerThreadFactory; other kinds leave executor null and store a
 * kind-1 holder in lock.
 */
package app.startup;

import app.base.ExecutorBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder extends ExecutorBase {
    public static volatile ExecutorHolder instance;
    public final Object lock;
    public ExecutorService executor;

    // Kind 1 builds the default executor; any other kind wraps a new default executor.
    public ExecutorHolder(int kind) {
        super();
        switch (kind) {
            case 1:
                lock = new Object();
                // A fixed pool queues tasks beyond the four running ones without a bound.
                executor = Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                lock = new ExecutorHolder(1);
                return;
        }
    }
}
