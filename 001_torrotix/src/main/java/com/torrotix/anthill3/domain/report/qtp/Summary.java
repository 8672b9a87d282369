/*
 * Holds the outcome of one run: start and end times, passed, failed and warning counts, a return
 * value, a stopped flag and parameters. It also derives a total, a pass ratio and the elapsed
 * time. Dates are copied on the way in and out, so callers cannot change the stored times.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Summary {
    
    private Date sTime = null;
    private Date eTime = null;
    private int passed;
    private int failed;
    private int warnings;
    private String retval;
    private boolean stopped;
    private List paramList = new ArrayList();
    
    public Date getSTime() {
        // Returns a copy, or null when no start time was set.
        return (sTime == null) ? null : (Date) this.sTime.clone();
    }

    public void setSTime(Date time) {
        this.sTime = (time == null) ? null : (Date) time.clone();
    }
  
    public Date getETime() {
        return (eTime == null) ? null : (Date) this.eTime.clone();
    }

    public void setETime(Date time) {
        this.eTime = (time == null) ? null : (Date) time.clone();
    }
  
    public int getFailed() {
        return this.failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }
  
    public int getPassed() {
        return this.passed;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }
  
    public String getRetval() {
        return this.retval;
    }

    public void setRetval(String retval) {
        this.retval = retval;
    }
  
    public boolean isStopped() {
        return this.stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
  
    public int getWarnings() {
        return this.warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public Param [] getParams() {
        Param [] result = new Param[paramList.size()];
        paramList.toArray(result);
        return result;
    }
    public void addParam(Param param) {
        paramList.add(param);
    }
    
    /**
     * Warnings are not counted: passed 3, failed 1 and warnings 5 give a total of 4.
     */
    public int getTotal() {
        return passed + failed;
    }
    
    /**
     * Returns a fraction from 0.0 to 1.0, not a percent: passed 3 and failed 1 give 3 / 4 = 0.75.
     * A zero total returns 0.0 instead of dividing by zero.
     */
    public double getPercentage() {
        if (getTotal() == 0) {
            return 0.0;
        }

        return (double) passed / (double) getTotal();
    }
    
    /**
     * Both times must have been set first; the result is end minus start in milliseconds, and it
     * is negative if the end comes before the start.
     */
    public long getMillisElapsed() {
        return eTime.getTime() - sTime.getTime();
    }
}
