/*
 * Shows messages and progress through ImageJ's status bar, progress bar and dialogs when an ImageJ
 * window exists, and as console text otherwise. Each static method checks ijActive() on every
 * call, so the output follows the current ImageJ state. startMessage opens a step, updateProgress
 * moves the bar and finishMessage closes the step, drawing a full bar first if asked. Console text
 * is coloured with ANSI escape codes. The instance methods run a progress task on one scheduled
 * thread until stopProgressThread is called.
 */
package fntd.core.output;

import ij.IJ;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FNTDoutput {

    /**
     * The bar has one more cell than this, since the text loops run from 0 through 20 inclusive.
     */
    final static int PROGRESS_BAR_WIDTH = 20;
    final static int WAIT_TIME_MS = 500;

    FNTDprogressThread pt;
    ScheduledExecutorService executor;

    /**
     * Start progress thread
     * 
     * @param latch
     * @param totalCount
     */
    public void startProgressThread(CountDownLatch latch, long totalCount) {
        pt = new FNTDprogressThread(latch, totalCount);
        executor = Executors.newSingleThreadScheduledExecutor();
        // Runs the task at once and then every WAIT_TIME_MS, on the one executor thread, until
        // shutdown.
        executor.scheduleAtFixedRate(pt, 0, WAIT_TIME_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop progress thread
     */
    public void stopProgressThread() {
        // The executor is null until startProgressThread has run. shutdown stops further runs but
        // lets a run in progress finish.
        executor.shutdown();
    }

    /**
     * Check if Imagej is active
     * 
     * @return
     */
    public static boolean ijActive() {
        return IJ.getInstance() != null;
    }

    /**
     * Start a new message
     * 
     * @param text
     */
    public static void startMessage(String text) {
        String newText = "\n### " + text;
        if (ijActive()) {
            IJ.showStatus(text);
            System.out.println(newText);
        } else {
            System.out.println(newText);
        }
    }

    /**
     * Print a message
     * 
     * @param text
     */
    public static void message(String text) {
        if (ijActive()) {
            System.out.println(text);
        } else {
            System.out.println(text);
        }
    }

    /**
     * Print a warning
     * 
     * @param text
     */
    public static void warning(String text) {
        text = ANSI_PURPLE + " ! " + text + ANSI_RESET;
        if (ijActive()) {
            System.out.println(text);
        } else {
            System.out.println(text);
        }
    }

    /**
     * Print a error message
     * 
     * @param text
     */
    public static void error(String text) {
        text = ANSI_RED + " ERROR: " + text + ANSI_RESET;
        if (ijActive()) {
            System.out.println(text);
            // Under ImageJ the error only shows a dialog and returns, so the caller keeps running.
            IJ.showMessage(text);
        } else {
            System.out.println(text);
            // Outside ImageJ the whole process ends with status 1, so nothing after this call
            // runs.
            System.exit(1);
        }
    }

    /**
     * Finish the current message
     * 
     * @param text
     * @param progressBar
     */
    public static void finishMessage(String text, boolean progressBar) {
        if (progressBar) {
            finishProgress();
        } else if (!ijActive()) {
            System.out.println("");
        }
        if (ijActive()) {
            IJ.showStatus(text);
            System.out.println(" - " + text + "\n");
        } else {
            System.out.println(" - " + text + "\n");
        }
    }

    /**
     * Update the progress
     * 
     * @param progess
     * @param total
     */
    public static void updateProgress(double progess, double total) {
        // Gives the fraction done: 5 of 20 gives 0.25.
        updateProgress(progess / total);
    }

    /**
     * Update the progress
     * 
     * @param percentage
     */
    public static void updateProgress(double percentage) {
        if (ijActive()) {
            IJ.showProgress(percentage);
        } else {
            updateTextProgress(percentage);
        }
    }

    private static void finishProgress() {
        updateProgress(1.0);
        if (!ijActive()) {
            // Ends the line the carriage-return bar kept overwriting.
            System.out.println("");
        }
    }

    /**
     * Update progress as text
     * 
     * @param progressPercentage
     */
    public static void updateTextProgress(double progressPercentage) {
        if (ijActive()) {
            return;
        }

        System.out.print(ANSI_BLUE + "\r[");
        int i = 0;
        // Prints dots for i = 0 up to floor(p*20). For p = 0.25 that is 6 dots and then 15 spaces,
        // and p = 0 still prints one dot.
        for (i = 0; i <= (int) (progressPercentage * PROGRESS_BAR_WIDTH); i++) {
            System.out.print(".");
        }

        for (; i <= PROGRESS_BAR_WIDTH; i++) {
            System.out.print(" ");
        }

        System.out.print("]" + ANSI_RESET);
    }

    /**
     * These are terminal escape sequences. RESET brings back the default colour after coloured
     * text.
     */
    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";
}
