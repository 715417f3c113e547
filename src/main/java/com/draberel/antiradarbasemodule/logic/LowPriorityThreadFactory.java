/*
 * Creates threads named LowPrio N, with N counting up from 1 across all instances, at one step
 * below normal priority.
 */
package com.draberel.antiradarbasemodule.logic;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {

    private static int count = 1;

    @Override
    public Thread newThread(Runnable r) {
        final Thread thread = new Thread(r);
        thread.setName("LowPrio " + count++);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
