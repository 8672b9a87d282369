package com.torrotix.anthill3.runtime.scripting.helpers;

/**
 * Helper used during command script execution.
 */
public final class Run {
    /**
     * This method returns the negation of its argument to make post-if
     * conditions more natural.  The '.' (dot-operator) between this and your
     * pre-if statement looks funny, but it flows better when reading.
     * 
     * e.g. <code>Run.action unless something</code>
     * 
     * @param jobStepFailed
     * @return <code>!jobStepFailed</code>
     */
    public static boolean unless(boolean jobStepFailed) {
        return !jobStepFailed;
    }
    
    /**
     * Private, so the class is used only through its static method, as in the script form shown
     * above.
     */
    private Run() {
    }
}
