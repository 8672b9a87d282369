/*
 * Implements each publish path lookup as a remote call instead of computing it locally. Every
 * method packs its method name, parameter types and arguments into a MethodCall with a selector,
 * sends it through AnthillClient, and casts the replayed result to the declared return type. The
 * selector names the target as whatever PublishPathHelper.getInstance returns where the call runs.
 * Any Throwable along the way, from sending, replaying or casting, comes back wrapped in
 * AnthillRuntimeException.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class PublishPathHelperClient extends PublishPathHelper {

    /**
     * Carries no state, only a serialVersionUID, so a fresh selector for each call is enough to
     * name the target.
     */
    static class PublishPathHelperTargetObjectSelector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        /**
         * Looks up the singleton when invoked rather than holding a reference, so the target is
         * the instance of the process that evaluates it.
         */
        public Object getTargetObject() {
            Object result = PublishPathHelper.getInstance();
            return result;
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getBasePublishPath(JobTrace)
     */
    @Override
    public String getBasePublishPath(JobTrace jobTrace) {

        // The types array, not the runtime argument, chooses the overload, so a null jobTrace
        // still selects the JobTrace version.
        Class<?>[] types = new Class<?>[] {JobTrace.class};
        Object[] args = new Object[] {jobTrace};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        // The method name string must match the abstract method exactly; a rename there needs the
        // same change here.
        MethodCall methodCall = new MethodCall("getBasePublishPath", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay gives back the remote result, and the cast relies on the remote method's
            // declared return type.
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            // Wrapping catches Throwable, so errors as well as checked exceptions leave as
            // unchecked AnthillRuntimeException.
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getBasePublishPath(java.lang.String)
     */
    @Override
    public String getBasePublishPath(String jobTraceIdStr) {

        // String.class here is what separates this call from the JobTrace overload of the same
        // name.
        Class<?>[] types = new Class<?>[] {String.class};
        Object[] args = new Object[] {jobTraceIdStr};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getBasePublishPath", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getPublishPath(JobTrace, java.lang.String)
     */
    @Override
    public String getPublishPath(JobTrace jobTrace, String reportName) {

        // The types and args arrays are matched by position, so their order must follow the target
        // signature.
        Class<?>[] types = new Class<?>[] {JobTrace.class, String.class};
        Object[] args = new Object[] {jobTrace, reportName};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getPublishPath", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getPublishPath(java.lang.String, java.lang.String)
     */
    @Override
    public String getPublishPath(String jobTraceIdStr, String reportName) {

        // Both parameters are String, so only the array order tells the id from the report name.
        Class<?>[] types = new Class<?>[] {String.class, String.class};
        Object[] args = new Object[] {jobTraceIdStr, reportName};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getPublishPath", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getBasePublishFileInfo(JobTrace)
     */
    @Override
    public FileInfo getBasePublishFileInfo(JobTrace jobTrace) {

        // FileInfo results come back the same way as path strings; only the cast differs.
        Class<?>[] types = new Class<?>[] {JobTrace.class};
        Object[] args = new Object[] {jobTrace};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getBasePublishFileInfo", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getBasePublishFileInfo(java.lang.String)
     */
    @Override
    public FileInfo getBasePublishFileInfo(String jobTraceIdStr) {

        // Same name as the JobTrace variant; String.class selects the id-based overload.
        Class<?>[] types = new Class<?>[] {String.class};
        Object[] args = new Object[] {jobTraceIdStr};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getBasePublishFileInfo", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getPublishFileInfo(JobTrace, java.lang.String)
     */
    @Override
    public FileInfo getPublishFileInfo(JobTrace jobTrace, String reportName) {

        // Two-argument lookup; the trace comes first and the report name second, as in the target
        // signature.
        Class<?>[] types = new Class<?>[] {JobTrace.class, String.class};
        Object[] args = new Object[] {jobTrace, reportName};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getPublishFileInfo", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.runtime.paths.PublishPathHelper#getPublishFileInfo(java.lang.String, java.lang.String)
     */
    @Override
    public FileInfo getPublishFileInfo(String jobTraceIdStr, String reportName) {

        // The id-based single file lookup; the parameter types must stay String, String to reach
        // this overload.
        Class<?>[] types = new Class<?>[] {String.class, String.class};
        Object[] args = new Object[] {jobTraceIdStr, reportName};

        TargetObjectSelector tos = new PublishPathHelperTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getPublishFileInfo", types, args, tos);
        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // A failed cast lands in the catch below and is wrapped like any remote failure.
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            // No result is returned on failure; callers see only the wrapped exception.
            throw new AnthillRuntimeException(e);
        }
    }
}
