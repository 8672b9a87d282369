/*
 * Base for runnables used by the build service: each holds a fixed ProcessState and a flag that
 * setToRun() turns on and nothing here turns off.
 */
package com.torrotix.anthill3.services.build;

abstract class BuildServiceRunner implements Runnable {

    final ProcessState state;
    boolean setToRun = false;

    BuildServiceRunner(ProcessState state) {
        this.state = state;
    }
    
    ProcessState getState() {
        return this.state;
    }

    boolean isSetToRun() {
        return setToRun;
    }

    void setToRun() {
        setToRun = true;
    }
}
