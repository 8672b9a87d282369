/*
 * Implements the Codestation server interface by forwarding each request as a remote method call.
 * Each method packs its method name, declared parameter types and arguments into a MethodCall
 * along with a RemoteObjectSelector, and passes it to runMethodCall, which executes it through the
 * AnthillClient singleton and returns the replayed value for the caller to cast. The selector
 * names the CodestationServer singleton as the object the call runs on. Any failure along the way,
 * whether thrown locally or by the replay, reaches the caller as an AnthillRuntimeException.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * This implementation retrieves information on a remote
 * CodestationServerInterface.
 */
public class RemoteCodestationServer implements CodestationServerInterface {

    /**
     * Holds no state; every call builds a fresh MethodCall and selector.
     */
    public RemoteCodestationServer() {
    }


    @Override
    public BuildLifeInfoResult getBuildLifeInfo(BuildLifeInfoRequest request)
            throws CodestationServerException {

        // The types array, not the runtime class of the argument, names which signature to invoke,
        // so it lists the declared parameter types and must match args position by position.
        Class<?>[] types = { BuildLifeInfoRequest.class };
        Object[] args = { request };
        TargetObjectSelector tos = new RemoteObjectSelector();

        // The cast expects the call to yield a BuildLifeInfoResult; a ClassCastException here is
        // not wrapped, because the cast runs outside runMethodCall's try block.
        return (BuildLifeInfoResult) runMethodCall(
                new MethodCall("getBuildLifeInfo", types, args, tos));
    }

    @Override
    public BuildLifeArtifactSetInfoResult getBuildLifeArtifactSetInfo(
            BuildLifeArtifactSetInfoRequest request)
            throws CodestationServerException {

        Class<?>[] types = { BuildLifeArtifactSetInfoRequest.class };
        Object[] args = { request };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (BuildLifeArtifactSetInfoResult) runMethodCall(
                new MethodCall("getBuildLifeArtifactSetInfo", types, args, tos));
    }

    @Override
    public ProjectInfo getProjectInfo(ProjectInfoRequest infoRequest)
            throws Exception {

        // save the class and its arg types
        Class<?>[] types = { ProjectInfoRequest.class };
        // The getProjectInfo overloads all send the same method name and differ only in their
        // types array, which is all that tells them apart in the MethodCall.
        Object[] args = { infoRequest };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (ProjectInfo) runMethodCall(
                new MethodCall("getProjectInfo", types, args, tos));
    }

    @Override
    public ProjectInfo getProjectInfo(CodestationCompatableProject project)
            throws Exception {

        // save the class and its arg types
        Class<?>[] types = { CodestationCompatableProject.class };
        Object[] args = { project };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (ProjectInfo) runMethodCall(
                new MethodCall("getProjectInfo", types, args, tos));
    }

    @Override
    public ProjectInfo getProjectInfo(CodestationCompatableBuildLife buildLife)
            throws Exception {

        // save the class and its arg types
        Class<?>[] types = { CodestationCompatableBuildLife.class };
        Object[] args = { buildLife };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (ProjectInfo) runMethodCall(
                new MethodCall("getProjectInfo", types, args, tos));
    }

    @Override
    public ProjectInfo getProjectInfo(Project project)
            throws Exception {

        // save the class and its arg types
        Class<?>[] types = { Project.class };
        Object[] args = { project };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (ProjectInfo) runMethodCall(
                new MethodCall("getProjectInfo", types, args, tos));
    }

    @Override
    public ProjectInfo getProjectInfo(Project project, CodestationCompatableBuildLife buildLife)
    throws Exception {

        // save the class and its arg types
        Class<?>[] types = { Project.class, CodestationCompatableBuildLife.class };
        // With two arguments the types and args arrays must stay in the same order as each other
        // and as the parameter list.
        Object[] args = { project, buildLife };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (ProjectInfo) runMethodCall(
                new MethodCall("getProjectInfo", types, args, tos));
    }

    @Override
    public DependencyPlan getDependencyPlan(
            CodestationCompatableBuildLife buildLife) throws Exception {

        // save the class and its arg types
        Class<?>[] types = { CodestationCompatableBuildLife.class };
        Object[] args = { buildLife };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (DependencyPlan) runMethodCall(
                new MethodCall("getDependencyPlan", types, args, tos));
    }

    @Override
    public DependencyPlan getDependencyPlan(Project projectXml)
            throws Exception {

        // save the class and its arg types
        Class<?>[] types = { Project.class };
        Object[] args = { projectXml };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (DependencyPlan) runMethodCall(
                new MethodCall("getDependencyPlan", types, args, tos));
    }

    @Override
    public DependencyPlan getDependencyPlan(Project projectXml,
            CodestationCompatableBuildLife ccbl) throws Exception {

        // save the class and its arg types
        Class<?>[] types = { Project.class, CodestationCompatableBuildLife.class};
        Object[] args = { projectXml, ccbl };
        TargetObjectSelector tos = new RemoteObjectSelector();

        return (DependencyPlan) runMethodCall(
                new MethodCall("getDependencyPlan", types, args, tos));
    }

    /**
     * Gets the object this call will be run on.
     */
    static class RemoteObjectSelector implements TargetObjectSelector {

        /**
         * Fixes the serialized form version of the selector class.
         */
        private static final long serialVersionUID = 1L;

        public RemoteObjectSelector() {
            super();
        }

        @Override
        public CodestationServerInterface getTargetObject() {
            CodestationServerInterface result;

            // Always resolves to the CodestationServer singleton; the selector carries no data, so
            // any instance is equivalent to any other.
            result = CodestationServer.getInstance();

            return result;
        }
    }

    /**
     * Runs a MethodCall on the remote server.
     */
    protected Object runMethodCall(MethodCall methodCall) {
        try {
            MethodCallResult methodCallResult =
                AnthillClient.getInstance().executeMethodCall(methodCall);
            // The value produced by replay() is what every interface method casts to its return
            // type.
            return methodCallResult.replay();
        }
        catch (Throwable e) {
            // Catches Throwable, so checked and unchecked exceptions and errors from the call or
            // the replay all leave as AnthillRuntimeException; CodestationServerException is never
            // thrown directly by these methods.
            throw new AnthillRuntimeException(e);
        }
    }
}
