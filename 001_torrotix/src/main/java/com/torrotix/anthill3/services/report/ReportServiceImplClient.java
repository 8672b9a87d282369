/*
 * Implements ReportService by sending each request as a MethodCall through AnthillClient instead
 * of running any report itself. Each call carries the method name, its parameter types, its
 * arguments, and a selector whose getTargetObject returns the ReportService singleton of the
 * process that evaluates it. The reply is unpacked with replay and cast to the expected type.
 * AnthillException passes through, and any other Throwable is wrapped.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class ReportServiceImplClient
extends ReportService {
    /**
     * The selector holds no state and carries a serialVersionUID. The target is looked up only
     * when getTargetObject runs, through ReportService.getInstance in that process.
     */
    static class ReportServiceTargetObjectSelector
    implements TargetObjectSelector {
        private static final long serialVersionUID = 5455016789088704249L;
        
        public Object getTargetObject() {
            Object result = ReportService.getInstance();
            
            return result;
        }
    }
    
    public ReportServiceImplClient()
    throws AnthillException {
    }

    public ReportOutput runReport(String name)
    throws AnthillException {
        // The one-argument form sends an empty parameter array, so both overloads end in the same
        // call.
        return runReport(name, new Object[0]);
    }
    
    public ReportOutput runReport(String name, Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        // The method is identified by its name together with these parameter types, so they follow
        // the runReport(String, Object[]) signature.
        Class[] types = {String.class, Object[].class};
        Object[] args = {name, paramArray};
        TargetObjectSelector tos = new ReportServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("runReport", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            result = ( ReportOutput )methodCallResult.replay();
            
            return result;
        }
        catch (AnthillException e) {
            throw e;
        }
        catch (Throwable e) {
            throw new AnthillException(e);
        }
    }
    
    public ReportMetaData getReportMetaData(String name)
    throws AnthillException {
        ReportMetaData result = null;
        
        // These types match the getReportMetaData(String) signature, following the same rule as
        // runReport.
        Class[] types = {String.class};
        Object[] args = {name};
        TargetObjectSelector tos = new ReportServiceTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getReportMetaData", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            result = ( ReportMetaData )methodCallResult.replay();
            
            return result;
        }
        catch (AnthillException e) {
            throw e;
        }
        catch (Throwable e) {
            throw new AnthillException(e);
        }
    }
    
    /**
     * The method is protected, so a subclass can supply a different AnthillClient.
     */
    protected AnthillClient getAnthillClient() {
        return AnthillClient.getInstance();
    }
}
