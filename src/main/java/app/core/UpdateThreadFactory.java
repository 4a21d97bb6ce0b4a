/*
 * Creates daemon threads named moyu-update, so these threads never keep the process from exiting.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class UpdateThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread updatePipeline = new Thread(runnable, "moyu-update");
        updatePipeline.setDaemon(true);
        return updatePipeline;
    }
}
