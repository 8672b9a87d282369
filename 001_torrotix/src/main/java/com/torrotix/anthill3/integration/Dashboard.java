/*
 * Remote interface for a build server dashboard. It covers lookups of projects, workflows, server
 * groups, properties and recent activity, and it can start builds or workflow runs by id or by
 * name. It also reads build requests, artifact locations and summary links. Every method returns
 * facade objects or strings, and every method declares RemoteException, as java.rmi.Remote
 * interfaces require. Callers get an implementation from DashboardService.getDashboard, which
 * returns the SOAP binding stub.
 */
package com.torrotix.anthill3.integration;

public interface Dashboard extends java.rmi.Remote {
    /**
     * Nearly every method takes the username and password as its first two arguments, so each call
     * carries its own credentials and no session is kept.
     */
    public ProjectFacade getProject(String username, String password, String projectId) throws java.rmi.RemoteException;
    public ProjectFacade[] getMyProjects(String username, String password) throws java.rmi.RemoteException;
    public ProjectFacade getProjectByName(String username, String password, String projectName) throws java.rmi.RemoteException;
    public WorkflowFacade[] getProjectWorkflows(String username, String password, String projectId) throws java.rmi.RemoteException;
    public WorkflowFacade getProjectWorkflowByName(String username, String password, String projectId, String workflowName) throws java.rmi.RemoteException;
    public WorkflowFacade getWorkflow(String username, String password, String workflowId) throws java.rmi.RemoteException;
    public ServerGroupFacade[] getWorkflowServerGroups(String username, String password, String workflowId) throws java.rmi.RemoteException;
    public ServerGroupFacade getWorkflowServerGroupByName(String username, String password, String workflowId, String serverGroupName) throws java.rmi.RemoteException;  
    public WorkflowPropertyFacade[] getWorkflowProperties(String username, String password, String workflowId) throws java.rmi.RemoteException;
    public ProjectPropertyFacade[] getProjectProperties(String username, String password, String projectId) throws java.rmi.RemoteException;
    /**
     * Three activity queries narrow from all workflows, to one project, to one workflow, and each
     * takes the same int displaySize.
     */
    public WorkflowActivityFacade[] getRecentWorkflowActivity(String username, String password, int displaySize) throws java.rmi.RemoteException;
    public WorkflowActivityFacade[] getRecentActivityForProject(String username, String password, String projectId, int displaySize) throws java.rmi.RemoteException;
    public WorkflowActivityFacade[] getRecentActivityForWorkflow(String username, String password, String workflowId, int displaySize) throws java.rmi.RemoteException;
    /**
     * Takes an array of workflow ids in one call instead of one id per request.
     */
    public WorkflowActivityFacade[] getLatestActivityForWorkflows(String username, String password, String[] workflowIds) throws java.rmi.RemoteException;
    /**
     * Build triggers come in id-based and name-based pairs; the WithProperties forms add a
     * PropertyFacade array to the otherwise identical arguments.
     */
    public BuildRequestFacade buildProject(String username, String password, String projectId, String comment, boolean checkoutLatest) throws java.rmi.RemoteException;
    public BuildRequestFacade buildProjectWithProperties(String username, String password, String projectId, String comment, boolean checkoutLatest, PropertyFacade[] propMapList) throws java.rmi.RemoteException;
    /**
     * The id-based workflow runs take a versionList string, and the name-based forms below have no
     * such argument.
     */
    public BuildRequestFacade runWorkflow(String username, String password, String workflowId, String comment, String versionList) throws java.rmi.RemoteException;
    public BuildRequestFacade runWorkflowWithProperties(String username, String password, String workflowId, String comment, String versionList, PropertyFacade[] propMapList) throws java.rmi.RemoteException;
    public BuildRequestFacade buildProjectByName(String username, String password, String projectName, String comment, boolean checkoutLatest) throws java.rmi.RemoteException;
    public BuildRequestFacade buildProjectWithPropertiesByName(String username, String password, String projectName, String comment, boolean checkoutLatest, PropertyFacade[] propMapList) throws java.rmi.RemoteException;
    /**
     * Name-based workflow runs need both the project name and the workflow name.
     */
    public BuildRequestFacade runWorkflowByName(String username, String password, String projectName, String workflowName, String comment) throws java.rmi.RemoteException;
    public BuildRequestFacade runWorkflowWithPropertiesByName(String username, String password, String projectName, String workflowName, String comment, PropertyFacade[] propMapList) throws java.rmi.RemoteException;
    public BuildRequestFacade getBuildRequest(String username, String password, String requestId) throws java.rmi.RemoteException;
    public WorkflowFacade[] getMyPreflightWorkflows(String username, String password) throws java.rmi.RemoteException;
    public String[] getArtifactsLocationsForBuildLifeId(String username, String password, String workflowId, String buildLifeId, String artifactSetName) throws java.rmi.RemoteException;
    /**
     * Unlike the other methods, this one takes a username but no password, and adds an
     * includeHistorical flag.
     */
    public ArtifactSetFacade[] getArtifactSetsForWorkflowId(String username, boolean includeHistorical, String workflowId, String buildLifeId) throws java.rmi.RemoteException;
    public String getBuildSummaryLink(String username, String password, String buildLifeId) throws java.rmi.RemoteException;
}
