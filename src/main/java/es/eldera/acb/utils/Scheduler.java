/*
 * Hands out one shared pool of six scheduled threads, built on first use and rebuilt after
 * shutdown. shutdownNow interrupts running tasks and drops the reference, so the next getScheduler
 * creates a fresh pool.
 */
package es.eldera.acb.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Scheduler
{
    private static ScheduledExecutorService scheduler;

    public static synchronized ScheduledExecutorService getScheduler()
    {
        if (scheduler == null || scheduler.isShutdown())
        {
            scheduler = Executors.newScheduledThreadPool(6);
        }
        
        return scheduler;
    }    
    
    public static void shutdownNow()
    {
    	if (scheduler != null)
    	{
    		scheduler.shutdownNow();
    	}
    	
    	scheduler = null;
    }
}
