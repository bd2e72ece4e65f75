/*
 * Process-wide thread pool singleton that runs plugin work off the calling thread. Callers submit
 * Runnables through getInstance().execute.
 */
package app.cynero.plugin;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    private int corePoolSize = 2;
    private int maxPoolSize = 6;
    private long keepAliveTime = 3;
    private TimeUnit keepAliveUnit = TimeUnit.MINUTES;
    private ThreadPoolExecutor executor;

    private static TaskExecutor instance = new TaskExecutor();

    public static final synchronized TaskExecutor getInstance() {
        if(instance==null){
            instance = new TaskExecutor();
        }
        return instance;
    }

    private TaskExecutor(){
        // Fixed-size pool sized from the CPU count; idle core threads may time out.
        corePoolSize = Runtime.getRuntime().availableProcessors()*2+1;
        maxPoolSize=corePoolSize;
        executor = new ThreadPoolExecutor(corePoolSize,maxPoolSize,keepAliveTime,keepAliveUnit,
        new LinkedBlockingQueue(), Executors.defaultThreadFactory(),new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
    }


    public void execute(Runnable r){
        // Null tasks are ignored instead of reaching ThreadPoolExecutor, which would throw
        // NullPointerException.
        if(r==null){
            return;
        }
        executor.execute(r);
    }



}
