/*
 * Shares one static ScheduledThreadPoolExecutor of five core threads, created when the class
 * loads, for immediate, delayed and repeating SDK tasks. Every method delegates to it. The
 * executor's queue is unbounded, so tasks beyond five wait rather than start new threads.
 */
package com.a00123.javasocket.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private static int corePoolSize=5;
    private static int maxPoolSize=100;
    private static int timeoutMillis=10*1000;//10s
    private static ScheduledThreadPoolExecutor executor;
    private static BlockingQueue workQueue = new ArrayBlockingQueue(10);
    /**
     * Names threads SDKThreadPool thread:0, :1 and so on; the atomic counter keeps names unique
     * when threads are made concurrently.
     */
    private static ThreadFactory threadFactory=new ThreadFactory() {
        private final AtomicInteger threadCounter=new AtomicInteger();
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r,"SDKThreadPool thread:"+threadCounter.getAndIncrement());
        }
    };


    static {
        executor=new ScheduledThreadPoolExecutor(corePoolSize,threadFactory);
    }

    /**
     * If one run throws, later runs are suppressed. A run that overruns the period delays the next
     * one instead of overlapping it.
     */
    public static ScheduledFuture scheduleRepeating(Runnable r,long initialDelay,long period,TimeUnit unit){
       return executor.scheduleAtFixedRate(r,initialDelay,period,unit);
    }

    public static ScheduledFuture scheduleTask(FutureTask r,long delay){
        return executor.schedule(r, delay, TimeUnit.MILLISECONDS);
    }
    public static void post(Runnable r){
        ThreadPool.execute(r);
    }

    public static void scheduleDelayed(Runnable r,long delay){
        executor.schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    public static void executeTask(FutureTask r){
        executor.execute(r);
    }

    public static void execute(Runnable r){
        executor.execute(r);
    }

    public static void cancelTask(FutureTask t){
        // Passing true interrupts the task's thread if it is already running.
        t.cancel(true);
    }

    public static void removeTask(Runnable r){
        executor.remove(r);
    }
}
