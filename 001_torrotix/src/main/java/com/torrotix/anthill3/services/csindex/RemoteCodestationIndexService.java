/*
 * Sends each index operation through AnthillClient instead of indexing in this process. Every
 * override builds a MethodCall from the same method name, the declared parameter types and the
 * arguments, sends it with executeMethodCall and calls replay on the result. A new
 * BuildServiceTargetObjectSelector goes with each call to choose the object the method runs on, or
 * to mark the call as ignored when indexing is off. Query methods turn an ignored call into 0 or
 * an empty list, and any Throwable from sending or replaying is rethrown as
 * AnthillRuntimeException.
 */
package com.torrotix.anthill3.services.csindex;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class RemoteCodestationIndexService
extends CodestationIndexService {

    //**********************************************************************************************
    // TARGET OBJECT SELECTOR
    //**********************************************************************************************
    public static class BuildServiceTargetObjectSelector
    implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        /**
         * Reads the target from the static CodestationIndexService accessors at the moment it is
         * asked, so the selector keeps no fields and one per call costs little.
         */
        @Override
        public Object getTargetObject() {
            Object index = CodestationIndexService.getInstance();

            // A disabled index or a missing instance both give IGNORE_CALL; the query methods
            // below detect that case by comparing the replayed value with CALL_IGNORED.
            if (!CodestationIndexService.isEnabled() || (index == null)) {
                index = TargetObjectSelector.IGNORE_CALL;
            }

            return index;
        }
    }


    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    public RemoteCodestationIndexService()
    throws IOException {
        super();
    }

    @Override
    public int getMaxResults() {
        // Stays 0 when the call was ignored, so callers see a limit of zero while indexing is off.
        int result = 0;

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        // Empty types and args arrays name the no-argument getMaxResults.
        MethodCall methodCall =
                new MethodCall("getMaxResults",
                        new Class[0],
                        new Object[0], tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Object value = methodCallResult.replay();
            if (value != MethodCallResult.SingletonResult.CALL_IGNORED) {
                // The cast unboxes an Integer; a null value would throw NullPointerException,
                // which the catch below wraps.
                result = (Integer) value;
            }

            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void indexArtifact(CodestationCompatableBuildLife buildLife,
            CodestationCompatableArtifactSet set, String relativePath)
    throws IndexException {
        // Types are the declared parameter classes in order, matching args position by position,
        // not the runtime classes of the arguments.
        Class<?>[] types = {CodestationCompatableBuildLife.class,
                CodestationCompatableArtifactSet.class, String.class};
        Object[] args = {buildLife, set, relativePath};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("indexArtifact", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The replayed value is discarded, so for this and the other void methods an ignored
            // call and a completed one look the same to the caller.
            methodCallResult.replay();
        }
        catch (Throwable e) {
            // IndexException is declared, but failures leave as AnthillRuntimeException.
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void indexWorkflow(Workflow workflow)
    throws IndexException {
        // Same pattern as indexArtifact, with one Workflow argument.
        Class<?>[] types = {Workflow.class};
        Object[] args = {workflow};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("indexWorkflow", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void deleteWorkflow(Workflow workflow)
    throws IndexException {
        // Identical to indexWorkflow apart from the method name sent.
        Class<?>[] types = {Workflow.class};
        Object[] args = {workflow};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("deleteWorkflow", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void indexBuildLife(CodestationCompatableBuildLife buildLife,
            CodestationCompatableArtifactSet set)
    throws IndexException {
        // These two types select the two-argument indexBuildLife overload; the one-argument
        // overload below differs only in its types and args.
        Class<?>[] types = {CodestationCompatableBuildLife.class,
                CodestationCompatableArtifactSet.class};
        Object[] args = {buildLife, set};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("indexBuildLife", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void indexBuildLife(CodestationCompatableBuildLife buildLife)
    throws IndexException {
        // The one-element types array is what tells this call apart from the two-argument
        // overload, since both send the name indexBuildLife.
        Class<?>[] types = {CodestationCompatableBuildLife.class};
        Object[] args = {buildLife};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("indexBuildLife", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void deleteBuildLife(CodestationCompatableBuildLife buildLife)
    throws IndexException {
        // Same forwarding as the one-argument indexBuildLife, under the name deleteBuildLife.
        Class<?>[] types = {CodestationCompatableBuildLife.class};
        Object[] args = {buildLife};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("deleteBuildLife", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void indexCodestationProject(CodestationProject project)
    throws IndexException {
        // Forwarded with CodestationProject as the declared parameter type.
        Class<?>[] types = {CodestationProject.class};
        Object[] args = {project};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("indexCodestationProject", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void deleteCodestationProject(CodestationProject project)
    throws IndexException {
        Class<?>[] types = {CodestationProject.class};
        Object[] args = {project};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("deleteCodestationProject", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public List<BuildLifeResult> searchBuildLivesByHash(String hash)
    throws Exception {
        // Collections.emptyList is immutable, so a caller that adds to the result of an ignored
        // search gets UnsupportedOperationException.
        List<BuildLifeResult> result = Collections.emptyList();
        Class<?>[] types = {String.class};
        Object[] args = {hash};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("searchBuildLivesByHash", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Object value = methodCallResult.replay();
            if (value != MethodCallResult.SingletonResult.CALL_IGNORED) {
                // Unchecked cast: element types are not checked here, so a list holding other
                // types fails only when a caller reads an element as BuildLifeResult.
                result = (List<BuildLifeResult>) value;
            }

            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public List<ProjectResult> searchProjectsByKeyword(String keyword)
    throws Exception {
        // Same shape as searchBuildLivesByHash, returning ProjectResult entries.
        List<ProjectResult> result = Collections.emptyList();
        Class<?>[] types = {String.class};
        Object[] args = {keyword};
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("searchProjectsByKeyword", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Object value = methodCallResult.replay();
            if (value != MethodCallResult.SingletonResult.CALL_IGNORED) {
                // An ignored call returns the empty list, so "no matches" and "indexing off"
                // cannot be told apart here.
                result = (List<ProjectResult>) value;
            }

            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
