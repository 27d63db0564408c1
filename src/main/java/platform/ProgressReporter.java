package platform;

/**
 * Shows what a long task is doing.
 */
public interface ProgressReporter {

    /**
     * Called with one status text per step of the task.
     */
    void report(String status);
}
