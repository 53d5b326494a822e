/*
 * Each run reads how many latch counts remain and passes the completed fraction to
 * FNTDoutput.updateProgress.
 */
package fntd.core.output;

import java.util.concurrent.CountDownLatch;

/**
 * Thread to show progress
 *
 */
public class FNTDprogressThread implements Runnable {

    CountDownLatch latch;
    long curCount;
    long totalCount;

    /**
     * Constructor
     * 
     * @param l
     * @param tc
     */
    public FNTDprogressThread(CountDownLatch l, long tc) {
        curCount = 0;
        latch = l;
        totalCount = tc;
    }

    @Override
    public void run() {
        // curCount holds the remaining count, not the finished one.
        curCount = latch.getCount();
        FNTDoutput.updateProgress(getProgress());
    }

    /**
     * Get current progress
     * 
     * @return
     */
    public double getProgress() {
        // For example, a total of 10 with 4 remaining gives (10-4)/10 = 0.6; the double cast makes
        // a zero total yield NaN rather than throw.
        return (totalCount - curCount) / (double) totalCount;
    }

}
