/*
 * Owns one daemon thread that runs runImpl. Subclasses loop while isRunning and pause in waitImpl,
 * and both wakeup and terminate end that wait.
 */
package com.serotonin.m2m2.rt.publish;

/**
 * The thread a publisher sends on: runImpl runs until terminate, waiting between passes in waitImpl, which a
 * new value cuts short.
 */
abstract public class SendThread implements Runnable {
    private final String name;
    private volatile boolean running;
    private Thread thread;

    public SendThread(String name) {
        this.name = name;
    }

    public void initialize() {
        running = true;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void terminate() {
        // The flag is written before the notify, and waitImpl checks it under the same lock, so a
        // stop during a pass is never missed by the next wait.
        running = false;
        wakeup();
    }

    public void joinTermination() {
        Thread t = thread;
        // Skipped when called from the send thread itself, which cannot wait for its own end;
        // otherwise it waits at most 10 seconds.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        runImpl();
    }

    abstract protected void runImpl();

    protected boolean isRunning() {
        return running;
    }

    protected synchronized void waitImpl(long time) {
        if (running) {
            try {
                wait(time);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void wakeup() {
        notifyAll();
    }
}
