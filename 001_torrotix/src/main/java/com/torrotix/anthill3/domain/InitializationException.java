/*
 * An exception that, besides the usual message and cause, collects per-file error entries, each
 * pairing a file with either a text message or a throwable. Callers create the exception and then
 * add entries with addErrorInfo. printStackTrace prints the normal trace first and then every
 * entry in the order it was added.
 */
package com.torrotix.anthill3.domain;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class InitializationException extends Exception {

    /**
     * Each entry is built by one of two constructors, so it holds a message or a throwable, and
     * the other stays null.
     */
    public static class ErrorInfo {
        File file = null;

        String message = null;

        Throwable throwable = null;

        ErrorInfo(File file, String message) {
            this.file = file;
            this.message = message;
        }

        ErrorInfo(File file, Throwable throwable) {
            this.file = file;
            this.throwable = throwable;
        }

        /**
         * A message takes precedence over a throwable. The file path prefix is printed only when a
         * file is set. An entry whose message and throwable are both null prints nothing.
         */
        void printToStackTrace(PrintStream s) {
            if (message != null) {
                if (file != null) {
                    s.print("File: " + file.getAbsolutePath() + ", ");
                }
                s.println(message);
            }
            else if (throwable != null) {
                if (file != null) {
                    s.print("File: " + file.getAbsolutePath() + ", ");
                }
                throwable.printStackTrace(s);
            }
        }
    }

    private static final long serialVersionUID = 2976173722712294699L;

    private List errorList = new ArrayList();

    public InitializationException() {
        super();
    }

    public InitializationException(String msg) {
        super(msg);
    }

    public InitializationException(String msg, Throwable t) {
        super(msg, t);
    }

    public InitializationException(Throwable t) {
        super(t);
    }

    public void addErrorInfo(File file, String message) {
        errorList.add(new ErrorInfo(file, message));
    }

    public void addErrorInfo(File file, Throwable throwable) {
        errorList.add(new ErrorInfo(file, throwable));
    }

    /**
     * Returns a new array sized to the current list, so later additions do not change it. An empty
     * list gives a zero-length array.
     */
    public ErrorInfo[] getExceptionArray() {
        ErrorInfo[] result = new ErrorInfo[errorList.size()];
        errorList.toArray(result);
        return result;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        
        if (!errorList.isEmpty()) {
            // Locking the stream keeps the entries together against other writers that lock the
            // same PrintStream.
            synchronized (s) {
                ErrorInfo[] exceptionArray = getExceptionArray();
                for (ErrorInfo element : exceptionArray) {
                    element.printToStackTrace(s);
                }
            }
        }
    }
}
