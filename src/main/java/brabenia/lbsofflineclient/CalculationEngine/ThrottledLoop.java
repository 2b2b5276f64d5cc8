/*
 * Runs onTick repeatedly on one background thread, at most once per period, while the loop is
 * started. The worker thread starts in the constructor but blocks on a shared lock until resume
 * sets the state and notifies it. pause only flips the volatile state, which the worker reads at
 * the top of each pass. terminate interrupts the thread so that its wait or sleep throws and the
 * thread returns.
 */
package brabenia.lbsofflineclient.CalculationEngine;

public abstract class ThrottledLoop {
    private volatile State state = State.Stopped;
    private final Object lock = new Object();
    protected long lastRunTime = 0;
    private long periodMillis;
    private ThrottledLoop.WorkerThread worker;

    public ThrottledLoop(long periodMillis) {
        this.periodMillis = periodMillis;
        this.worker = new ThrottledLoop.WorkerThread();
        this.worker.start();
    }

    public void resume() {
        state = State.Started;
        synchronized(lock) {
            lock.notify();
        }
    }

    /**
     * The state is read only at the top of each pass, so a pause during the sleep still lets that
     * pass's onTick run.
     */
    public void pause() {
        state = State.Stopped;
    }

    public void terminate() {
        state = State.Stopped;
        worker.interrupt();
        worker = null;
    }

    public boolean isRunning() {
        return state.equals(State.Started);
    }

    protected abstract void onTick();

    private enum State {
        Started, Stopped;
    }

    private class WorkerThread extends Thread {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // Block while stopped until resume() wakes the thread
                if (!state.equals(ThrottledLoop.State.Started)) {
                    synchronized(lock) {
                        try {
                            // Checked again under the lock, so a resume between the check above
                            // and this wait is not missed.
                            while (!state.equals(ThrottledLoop.State.Started)) {
                                lock.wait();
                            }
                            // Stamping the wake time makes the first tick after a resume wait one
                            // full period.
                            lastRunTime = System.currentTimeMillis();
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                            return;
                        }
                    }
                }

                // Sleeps only for what is left of the period since the last tick started, so time
                // spent in onTick shortens the next wait.
                long delta = System.currentTimeMillis() - lastRunTime;
                if (delta < periodMillis) {
                    try {
                        Thread.sleep(periodMillis - delta);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                        return;
                    }
                }

                lastRunTime = System.currentTimeMillis();
                onTick();
            }

        }
    }
}
