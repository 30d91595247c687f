/*
 * Threading helpers built around one eagerly created instance that owns a single-thread scheduler,
 * a growable worker pool and a lazily created main-looper Handler. The static methods route to
 * that instance: executeBackground uses the pool, scheduleDelayed uses the scheduler, and
 * postToMainThread and runAndAwait use the Handler. The thread assertions throw only in debug
 * builds. SerialExecutor separately queues tasks to run one after another on AsyncTask's shared
 * pool.
 */
package com.evdelin.util2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evdelin.app.BaseApplication;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utilities involving threading.
 */
public class ThreadUtils {

    /**
     * With a single thread, delayed tasks run one at a time, and a long task pushes back the ones
     * due after it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ThreadPoolExecutor workerPool;
    private Handler mainHandler;

    private static ThreadUtils instance = new ThreadUtils();
    /**
     * Read once when the class loads; in release builds both assert methods do nothing.
     */
    private static boolean strictThreadChecks = BaseApplication.isDebugBuild();

    private ThreadUtils() {
        TimeUnit unit = TimeUnit.SECONDS;
        ThreadFactory factory = new NamedThreadFactory("NonUiExecutor", 5);
        // A SynchronousQueue holds no tasks, so each submission goes to an idle thread or starts a
        // new one, up to 50 threads; past that, execute throws RejectedExecutionException. Threads
        // beyond the 2 core threads exit after 600 seconds idle.
        workerPool = new ThreadPoolExecutor(2, 50, 600L,
                unit, new SynchronousQueue<>(), factory);
    }

    public static boolean isMainThread() {
        final Looper main = Looper.getMainLooper();
        Thread mainThread = main.getThread();
        Thread currentThread = Thread.currentThread();

        return (mainThread == currentThread);
    }

    public static void assertNotMainThread() {
        if (strictThreadChecks && isMainThread()) {
            throw new IllegalStateException("This operation should NOT be running on the main thread");
        }
    }

    public static void assertMainThread() {
        if (strictThreadChecks && !isMainThread()) {
            throw new IllegalStateException("This operation MUST be running on the main thread");
        }
    }

    public static void sleepQuietly(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void postToMainThread(final Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * Run runnable on main thread and wait for latch
     */
    public static void runAndAwait(final CountDownLatch latch,
                                       int timeoutS,
                                       final Runnable runnable) {
        // The runnable is expected to count down the latch. The wait ends after timeoutS seconds
        // either way, and the caller is not told which happened. Called on the main thread, this
        // blocks until the timeout, because the posted runnable cannot run meanwhile.
        postToMainThread(runnable);

        try {
            latch.await(timeoutS, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            BaseApplication.assertFail();
        }
    }

    public static void executeBackground(Runnable runnable) {
        instance.workerPool.execute(runnable);
    }

    public static void scheduleDelayed(Runnable runnable, long delayMillis) {
        ThreadUtils utils = instance;
        utils.scheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        private final ThreadGroup group;
        private final String namePrefix;
        private final int priority;

        NamedThreadFactory(String name, int priority) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // poolCounter is static, so each factory gets its own number; the third thread of the
            // first factory is named "NonUiExecutor-1-thread-3".
            namePrefix = name + "-" + poolCounter.getAndIncrement() + "-thread-";
            this.priority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group,
                    r,
                    namePrefix + threadCounter.getAndIncrement(),
                    0);
            // A stack size of 0 lets the VM choose. New threads inherit daemon status and priority
            // from the creating thread, so both are reset here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != priority) {
                t.setPriority(priority);
            }
            return t;
        }
    }

    /**
     * Runs its tasks one at a time, in order, on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    public static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext after the task finishes or throws, which chains the
            // queue. active stays non-null from the moment a task is handed to the pool until the
            // queue drains.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; otherwise the running task's wrapper picks up this
            // one.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    /**
     * Created on first use under the class lock, so concurrent callers share one Handler.
     */
    public static synchronized Handler getMainHandler() {
        if (instance.mainHandler == null) {
            instance.mainHandler = new Handler(Looper.getMainLooper());
        }
        return instance.mainHandler;
    }
}
