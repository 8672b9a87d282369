/*
 * Implements runCleanup by packaging it as a MethodCall that AnthillClient executes. The nested
 * selector resolves the target object through CleanupService.getInstance() when the call runs, so
 * whichever bean is registered as "cleanup-service" does the work.
 */
package com.torrotix.anthill3.services.cleanup;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class CleanupServiceClient extends CleanupService {

    static class CleanupServiceTargetObjectSelector
    implements TargetObjectSelector {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getTargetObject() {
            Object result = CleanupService.getInstance();
            return result;
        }
    }


    @Override
    public boolean runCleanup(Persistent requester) {
        // The explicit signature lets the call identify runCleanup(Persistent) even when the
        // requester argument is null.
        Class<?>[] types = new Class<?>[] {Persistent.class};
        Object[] args = new Object[] {requester};

        TargetObjectSelector tos =
            new CleanupServiceTargetObjectSelector();

        MethodCall methodCall =
            new MethodCall("runCleanup", types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay() yields the call's result, which is cast to Boolean and unboxed; a null
            // result would throw here and be wrapped below.
            return (Boolean) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
