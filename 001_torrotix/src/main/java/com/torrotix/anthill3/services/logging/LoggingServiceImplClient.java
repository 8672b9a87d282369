/*
 * Forwards each LoggingService operation to a remote side by packing the method name, parameter
 * types and arguments into a MethodCall and running it through the AnthillClient singleton. The
 * nested selector names the object the call is invoked on as whatever LoggingService.getInstance()
 * returns when the selector is asked. Each method reads its value from the MethodCallResult
 * through replay() and handles failure its own way. getLines wraps any failure in an IOException.
 * doesLogExist answers false. Both getLogNameArray variants return null after logging a warning.
 */
package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *  LoggingServiceImplClient
 *
 */
public class LoggingServiceImplClient
extends LoggingService {

    private static final Logger log = Logger.getLogger(LoggingServiceImplClient.class.getName());
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    static class LoggingServiceTargetObjectSelector 
    implements TargetObjectSelector {
        /**
         * Pins the serialization version of this selector class, which is handed to every
         * MethodCall built below.
         */
        private static final long serialVersionUID = 4556624721981361407L;

        //------------------------------------------------------------------------------------------
        /**
         * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
         */
        public Object getTargetObject() {
            Object result = null;
            
            // Looked up on each request through the lazily created LoggingService singleton rather
            // than held in a field.
            result = LoggingService.getInstance();
            
            return result;
        }
    }
    
    //**********************************************************************************************
    // Instance METHODS
    //**********************************************************************************************
    
    //----------------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public LoggingServiceImplClient() {
        super();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLines(java.io.File)
     */
    public int[] getLines(File relLogFile) throws IOException {
        int[] result = null;
        
        // The method name together with this type array identifies the overload to invoke, here
        // getLines(File).
        final Class[] types = { File.class };
        final Object[] args = { relLogFile };
        final TargetObjectSelector tos = new LoggingServiceTargetObjectSelector();
        final MethodCall methodCall = new MethodCall("getLines", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            // Only getLines uses the stream variant of execution; the other three methods call
            // executeMethodCall.
            methodCallResult = this.getAnthillClient().executeStreamMethodCall(methodCall);
            // A result that is not an int[] fails this cast with a ClassCastException, which the
            // catch below wraps like any other failure.
            result = (int[]) methodCallResult.replay();
            if (log.isDebugEnabled()) {
                // Formats the array for the debug log, e.g. {3, 7} becomes
                // "LoggingServiceImplClient.getLines() result: [ 3, 7]", and null becomes "...
                // result: null".
                StringBuilder s = new StringBuilder("LoggingServiceImplClient.getLines() result: ");
                
                if (result == null) {
                    s.append("null");
                }
                else {
                    s.append("[ ");
                    
                    for (int i = 0; i < result.length; i++) {
                        s.append(Integer.toString(result[i]));
                        
                        // Skipping the comma after the last element keeps the list as "3, 7"
                        // rather than "3, 7, ".
                        if (i != result.length - 1) {
                            s.append(", ");
                        }
                    }
                    
                    s.append("]");
                }
                
                log.debug(s.toString());
            }
        }
        catch (Throwable e) {
            // Every Throwable, including runtime exceptions and errors, becomes an IOException
            // with the original as its cause, so callers deal only with the declared checked
            // exception.
            throw (IOException) new IOException().initCause(e);
        }
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#doesLogExist(java.io.File)
     */
    public boolean doesLogExist(File relLogFile) {
        // Starts at false, which is also the answer when the remote call fails or returns null.
        boolean result = false;
        
        Class[] types = { File.class };
        Object[] args = { relLogFile };
        TargetObjectSelector tos = new LoggingServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("doesLogExist", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = this.getAnthillClient().executeMethodCall(methodCall);
            
            Boolean tempResult = (Boolean) methodCallResult.replay();
            
            // Guards the unboxing, so a null reply leaves the result false instead of throwing a
            // NullPointerException.
            if (tempResult != null) {
                result = tempResult;
            }
        }
        catch (Throwable e) {
            // Logged only at debug level and answered with false, so a failed check looks the same
            // to callers as a missing log.
            log.debug("Error occured during log existence check", e);
        }
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLogNameArray(com.torrotix.anthill3.domain.jobtrace.CommandTrace)
     */
    public String[] getLogNameArray(CommandTrace agentTrace) {
        String[] result = null;

        final Class[] types = { CommandTrace.class };
        final Object[] args = { agentTrace };
        final TargetObjectSelector tos = new LoggingServiceTargetObjectSelector();
        // Same method name as the StepTrace variant; the CommandTrace.class entry in types selects
        // this overload remotely.
        final MethodCall methodCall = new MethodCall("getLogNameArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = this.getAnthillClient().executeMethodCall(methodCall);
            // A ClassCastException here is caught below like any other failure, and the method
            // returns null.
            result = (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            // On failure the result is null and the exception is logged.
            log.warn("Error occured while getting array of log names", e);
        }
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLogNameArray(com.torrotix.anthill3.domain.jobtrace.StepTrace)
     */
    public String[] getLogNameArray(StepTrace stepTrace) {
        String[] result = null;

        final Class[] types = { StepTrace.class };
        final Object[] args = { stepTrace };
        final TargetObjectSelector tos = new LoggingServiceTargetObjectSelector();
        // StepTrace.class in types selects the StepTrace overload of getLogNameArray.
        final MethodCall methodCall = new MethodCall("getLogNameArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = this.getAnthillClient().executeMethodCall(methodCall);
            result = (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            // As with the command variant, a failure yields null and the exception is logged.
            log.warn("Error occured while getting array of log names", e);
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the client used for the remote method calls
     *
     */
    protected AnthillClient getAnthillClient() {
        // Every remote call in this class goes through this method, so a subclass can override it
        // to supply a different client.
        return AnthillClient.getInstance();
    }
}
