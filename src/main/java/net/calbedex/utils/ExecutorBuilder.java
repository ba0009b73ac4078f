/*
 * Makes single-thread executors, plain or scheduled, whose one worker thread carries the given
 * name.
 */
package net.calbedex.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Builds single-thread executors whose thread carries the given name.
 */
public final class ExecutorBuilder {

    private ExecutorBuilder() {
    }

    public static ExecutorService buildNewSingleExecutorService(String name) {
        return Executors.newSingleThreadExecutor(namedThreadFactory(name));
    }

    public static ScheduledExecutorService buildNewSingleScheduledExecutorService(String name) {
        return Executors.newSingleThreadScheduledExecutor(namedThreadFactory(name));
    }

    private static ThreadFactory namedThreadFactory(String name) {
        // Every thread this factory makes gets the same name, so a worker a single-thread executor
        // replaces after a task exception keeps that name.
        return runnable -> new Thread(runnable, name);
    }
}
