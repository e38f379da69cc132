package app.net.tls;

/**
 * A task of the library. run() does its work and reports to the task's Handler; hand the task to a
 * background thread. execute() does the work on the calling thread.
 */
public abstract class BaseTask implements Runnable {

    // When non-zero, the classes of this package take alternate code paths
    static int mode;

    public void execute() {
        run();
    }

    /**
     * Called when a run ends; the base task holds nothing between runs.
     */
    protected void release() {
    }
}
