/*
 * Forwards each WorkspaceViewerService call as a remote MethodCall through the AnthillClient
 * singleton instead of running it locally. Each call names the method, its parameter types and
 * arguments, and a ServiceTargetObjectSelector whose getTargetObject supplies a new
 * WorkspaceViewerServiceImpl to invoke it on. replay is then called on the returned result, and
 * anything it throws is passed on to the caller.
 */
package com.torrotix.anthill3.wsviewer;

import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.wsviewer.servlet.WorkspaceViewerService;

public class WorkspaceViewerServiceClient
    implements WorkspaceViewerService {
    public static class ServiceTargetObjectSelector
        implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {
            return new WorkspaceViewerServiceImpl();
        }
    }

    public WorkspaceViewerServiceClient() {
    }

    public void getFile(long jobTraceId, String postUrl, String path, long offset, long length, String conversion)
        throws Exception {
        TargetObjectSelector tos = new ServiceTargetObjectSelector();
        // Long.TYPE is the primitive long class, matching the long parameters of the service
        // methods rather than java.lang.Long.
        MethodCall methodCall = new MethodCall("getFile", new Class[] { Long.TYPE, String.class, String.class, Long.TYPE, Long.TYPE, String.class },
            new Object[] { jobTraceId, postUrl, path, offset, length, conversion }, tos);
        MethodCallResult methodCallResult = null;
        methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);

        try {
            methodCallResult.replay();
        }
        catch (Error e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
        catch (Throwable e) {
            throw new Exception(e);
        }
    }

    public void getTree(long jobTraceId, String postUrl) throws Exception {
        TargetObjectSelector tos = new ServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getTree", new Class[] { Long.TYPE, String.class },
            new Object[] { jobTraceId, postUrl }, tos);
        MethodCallResult methodCallResult = null;
        methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);

        try {
            methodCallResult.replay();
        }
        catch (Error e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
        catch (Throwable e) {
            throw new Exception(e);
        }
    }

    public String getPostBaseUrl() {
        throw new UnsupportedOperationException();
    }
}
