/*
 * Gathers ProcessResult entries into an exception that can be thrown once collection is complete.
 * The list is re-sorted after every add, so readers always see it in severity-then-description
 * order, with errors before warnings. Callers typically add results, check hasResults or hasError,
 * and then call throwMe.
 */
package com.torrotix.anthill3.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessResultException
extends Exception {
    private static final long serialVersionUID = 1L;

    private List<ProcessResult> processResultList = new ArrayList<ProcessResult>();

    public void addProcessResult(ProcessResult processResult) {
        processResultList.add(processResult);
        // Sorting after each insert keeps the list ordered at every moment. The cost is a full
        // sort per add.
        Collections.sort(processResultList);
    }

    public void addProcessResult(String description, Severity severity) {
        addProcessResult(new ProcessResult(description, severity));
    }

    public void addProcessResult(String description, Severity severity, Exception e) {
        addProcessResult(new ProcessResult(description, severity, e));
    }

    public List<ProcessResult> getProcessResults() {
        // A read-only view, so new results can only enter through addProcessResult, which keeps
        // the ordering.
        return Collections.unmodifiableList(processResultList);
    }

    public boolean hasResults() {
        return !processResultList.isEmpty();
    }

    public boolean hasError() {
        boolean hasError = false;
        // Stops at the first ERROR. An empty list returns false.
        for (int i = 0; i < processResultList.size(); i++) {
            ProcessResult processResult = processResultList.get(i);
            if (processResult.getSeverity().isError()) {
                hasError = true;
                break;
            }
        }
        return hasError;
    }

    public void throwMe()
    throws ProcessResultException {
        // Throws this same instance with all of its gathered results. The stack trace is the one
        // captured when the exception was constructed, not at this call.
        throw this;
    }
}
