/*
 * Runs queued commands on a daemon thread. sendCommand and completeCommand change a shared
 * LinkedList while holding its lock and wake the thread. run takes commands from the head one at a
 * time, calls processCommand outside the lock and posts any returned Runnable to the main looper.
 * A RuntimeException in one command is logged and the loop continues; an interrupt ends the loop,
 * and onThreadFinished then runs. Commands wait in the queue until the caller starts the thread.
 */
package com.alvizo.sharpscan.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A named thread that runs queued commands one at a time. The Runnable a command returns is then
 * run on the main thread.
 */
public abstract class WorkerThread extends Thread {
    private static final class Command {
        final int command;
        final Object arg;

        Command(int command, Object arg) {
            this.command = command;
            this.arg = arg;
        }
    }

    private final LinkedList<Command> queue = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WorkerThread(String name) {
        super(name);
        // As a daemon, the waiting worker does not keep the JVM alive.
        setDaemon(true);
    }

    /** Runs on this thread before the first command. */
    protected void onThreadStarted() {
    }

    /** Runs on this thread after the last command. */
    protected void onThreadFinished() {
    }

    /** Does the command's work on this thread; a returned Runnable is run on the main thread. */
    protected abstract Runnable processCommand(int command, Object arg);

    /**
     * Queues a command. An immediate one (1) goes ahead of the others. With unique, copies of it
     * still queued are dropped first.
     */
    protected void sendCommand(int command, Object arg, int immediate, boolean unique) {
        synchronized (queue) {
            if (unique) {
                dropQueued(command, arg);
            }
            // Immediate commands go to the head, so the newest immediate command runs before
            // earlier ones.
            if (immediate == 1) {
                queue.addFirst(new Command(command, arg));
            } else {
                queue.addLast(new Command(command, arg));
            }
            queue.notifyAll();
        }
    }

    /** The command's work is done, so copies of it still queued are dropped. */
    protected void completeCommand(int command, Object arg) {
        synchronized (queue) {
            dropQueued(command, arg);
        }
    }

    private void dropQueued(int command, Object arg) {
        for (Iterator<Command> i = queue.iterator(); i.hasNext(); ) {
            final Command queued = i.next();
            // Commands match on the same number and the identical arg object (==), not on equals;
            // equal but distinct args are kept.
            if (queued.command == command && queued.arg == arg) {
                i.remove();
            }
        }
    }

    @Override
    public void run() {
        onThreadStarted();
        try {
            while (true) {
                final Command next;
                synchronized (queue) {
                    // Waits in a loop, so a wakeup with an empty queue waits again.
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                    next = queue.removeFirst();
                }
                try {
                    // Runs outside the lock, so senders are not blocked while a command is
                    // processed.
                    final Runnable result = processCommand(next.command, next.arg);
                    if (result != null) {
                        mainHandler.post(result);
                    }
                } catch (RuntimeException e) {
                    Log.e("SharpScan", getName() + " failed command " + next.command, e);
                }
            }
        } catch (InterruptedException e) {
            // Finish the thread
        } finally {
            onThreadFinished();
        }
    }
}
