/*
 * Collects the objects a lookup or script works against, such as project, workflow, workflow case,
 * build life, build request, job trace, job config, agent and environment, plus named property
 * values. Domain objects go into one string-keyed map as Handles through setPersistent and are
 * dereferenced again on every typed getter call through getPersistent. Property values sit in a
 * second map that only the PropertyValueHolder methods touch. One context per thread is published
 * with bind, read with getCurrent and cleared with unbind, so code calling getCurrent must run
 * after bind on the same thread.
 */
package com.torrotix.anthill3.runtime.scripting;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LookupContext
    implements PropertyValueHolder {
    //~ Static fields/initializers ############################################################################



    private static ThreadLocal<LookupContext> thread2context = new ThreadLocal<LookupContext>();

    public static final String PROJECT = "PROJECT";

    public static final String WORKFLOW = "WORKFLOW";

    /** A workflow case. */
    public static final String WORKFLOW_CASE = "WORKFLOW_CASE";

    /** A build life. */
    public static final String BUILD_LIFE = "BUILD_LIFE";
    
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG = "WORKFLOW_DEFINITION_JOB_CONFIG";

    public static final String JOB_TRACE = "JOB_TRACE";

    public static final String BUILD_REQUEST = "BUILD_REQUEST";

    public static final String AGENT = "AGENT";

    /** A server group. */
    public static final String ENVIRONMENT = "ENVIRONMENT";

    //~ Methods ###############################################################################################

    public static LookupContext getCurrent() {
        // Returns null when this thread has not bound a context, so callers must handle a missing
        // context.
        LookupContext result = thread2context.get();
        return result;
    }

    public static void bind(LookupContext context) {
        thread2context.set(context);
    }

    public static void unbind() {
        thread2context.set(null);
    }

    //~ Instance fields #######################################################################################

    private Map<String, Object> property2Value = new HashMap<String, Object>();

    /**
     * Kept apart from property2Value; setPropertyValue ensures no entry here holds a null
     * PropertyValue or one whose inner value is null.
     */
    private Map<String, PropertyValue> name2property = new HashMap<String, PropertyValue>();

    //~ Constructors ##########################################################################################

    public LookupContext() {
    }
    
    /**
     * A null case leaves only the job config set. Otherwise request, build life, project, workflow
     * and server group are all copied from the case.
     */
    public LookupContext(WorkflowCase wcase, WorkflowDefinitionJobConfig config) {
        setWorkflowCase(wcase);
        if (wcase != null) {
            setBuildRequest(wcase.getRequest());
            setBuildLife(wcase.getBuildLife());
            setProject(wcase.getProject());
            setWorkflow(wcase.getWorkflow());
            setEnvironment(wcase.getServerGroup());
        }
        setWorkflowDefinitionJobConfig(config);
    }
    
    /**
     * With a null request nothing is stored, because setBuildRequest(null) removes the key rather
     * than storing null.
     */
    public LookupContext(BuildRequest request) {
        setBuildRequest(request);
        if (request != null) {
            setBuildLife(request.getBuildLife());
            setProject(request.getProject());
            setWorkflow(request.getWorkflow());
            setEnvironment(request.getServerGroup());
        }
    }

    public LookupContext(Project project, Workflow workflow) {
        setProject(project);
        setWorkflow(workflow);
    }

    public LookupContext(Handle projectHandle, Workflow workflow) {
        setProject(projectHandle);
        setWorkflow(workflow);
    }

    public LookupContext(Project project, Workflow workflow, BuildRequest request) {
        setProject(project);
        setWorkflow(workflow);
        setBuildRequest(request);
    }

    public LookupContext(Project project, Workflow workflow, BuildLife buildLife) {
        setProject(project);
        setWorkflow(workflow);
        setBuildLife(buildLife);
    }

    /**
     * Reads the project through the build life's profile without null checks, so buildLife and its
     * profile must both be non-null.
     */
    public LookupContext(BuildLife buildLife) {
        setProject(buildLife.getProfile().getProject());
        setBuildLife(buildLife);
    }

    /**
     * Stores the agent under AGENT as a Handle, the same form setAgent produces through
     * setPersistent.
     */
    public LookupContext(Agent agent) {
        setValue(AGENT, Handle.valueOf(agent));
    }


    /**
     * Only a BuildLifeJobTrace supplies a build life, and an OperationsJobTrace supplies only the
     * job config and workflow case. For any other trace type, only the job trace and the project
     * handle end up set. Workflow, request and server group are taken from the case when one
     * exists.
     */
    public LookupContext(JobTrace jobTrace) {
        Handle projectHandle = jobTrace.getProjectHandle();
        Workflow workflow = null;
        BuildRequest br = null;
        WorkflowCase wcase = null;
        ServerGroup env = null;
        BuildLife buildLife = null;
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = null;
        
        if (jobTrace instanceof BuildLifeJobTrace) {
            BuildLifeJobTrace bljt = (BuildLifeJobTrace)jobTrace;
            buildLife = bljt.getBuildLife();
            workflowDefinitionJobConfig = bljt.getWorkflowDefinitionJobConfig();
            wcase = bljt.getWorkflowCase();
        }
        else if (jobTrace instanceof OperationsJobTrace) {
            OperationsJobTrace ojt = (OperationsJobTrace)jobTrace;
            workflowDefinitionJobConfig = ojt.getWorkflowDefinitionJobConfig();
            wcase = ojt.getWorkflowCase();
        }
        if (wcase != null) {
            workflow = wcase.getWorkflow();
            br = wcase.getRequest();
            env = wcase.getServerGroup();
        }
        setJobTrace(jobTrace);
        setWorkflowDefinitionJobConfig(workflowDefinitionJobConfig);
        setProject(projectHandle);
        setWorkflow(workflow);
        setWorkflowCase(wcase);
        setBuildLife(buildLife);
        setBuildRequest(br);
        if (env != null) {
            setEnvironment(env);
        }
        property2Value.values().remove(null);
    }

    public WorkflowCase getWorkflowCase() {
        // Every typed getter dereferences the stored Handle again on each call rather than caching
        // the object.
        return (WorkflowCase) getPersistent(WORKFLOW_CASE);
    }

    public void setWorkflowCase(WorkflowCase workflowCase) {
        setPersistent(WORKFLOW_CASE, workflowCase);
    }

    public Workflow getWorkflow() {
        return (Workflow) getPersistent(WORKFLOW);
    }

    public void setWorkflow(Workflow workflow) {
        setPersistent(WORKFLOW, workflow);
    }

    public BuildRequest getBuildRequest() {
        return (BuildRequest) getPersistent(BUILD_REQUEST);
    }

    public void setBuildRequest(BuildRequest buildRequest) {
        setPersistent(BUILD_REQUEST, buildRequest);
    }

    public BuildLife getBuildLife() {
        return (BuildLife) getPersistent(BUILD_LIFE);
    }

    public void setBuildLife(BuildLife buildLife) {
        setPersistent(BUILD_LIFE, buildLife);
    }

    public Project getProject() {
        return (Project) getPersistent(PROJECT);
    }

    public void setProject(Project project) {
        setPersistent(PROJECT, project);
    }


    /**
     * The handle is stored unchanged, so getProject dereferences it lazily and no Project has to
     * be loaded here.
     */
    public void setProject(Handle projectHandle) {
        setPersistentHandle(PROJECT, projectHandle);
    }


    public JobTrace getJobTrace() {
        return (JobTrace) getPersistent(JOB_TRACE);
    }


    public void setJobTrace(JobTrace jobTrace) {
        setPersistent(JOB_TRACE, jobTrace);
    }
    
    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        return (WorkflowDefinitionJobConfig) getPersistent(WORKFLOW_DEFINITION_JOB_CONFIG);
    }
    
    public void setWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        setPersistent(WORKFLOW_DEFINITION_JOB_CONFIG, workflowDefinitionJobConfig);
    }

    public Agent getAgent() {
        return (Agent) getPersistent(AGENT);
    }


    public void setAgent(Agent agent) {
        setPersistent(AGENT, agent);
    }


    public ServerGroup getEnvironment() {
        return (ServerGroup) getPersistent(ENVIRONMENT);
    }


    public void setEnvironment(ServerGroup environment) {
        setPersistent(ENVIRONMENT, environment);
    }


    /**
     * True only when a non-null value was last set for the key, since setValue deletes the entry
     * when given null.
     */
    public boolean containsValue(String key) {
        return property2Value.containsKey(key);
    }

    public Object getValue(String key) {
        return property2Value.get(key);
    }

    /**
     * Passing null deletes the key, so the map never holds null values and containsValue stays
     * consistent with getValue.
     */
    public void setValue(String key, Object newValue) {
        if (newValue == null) {
            property2Value.remove(key);
        }
        else {
            property2Value.put(key, newValue);
        }
    }

    protected void setPersistent(String key, Persistent p) {
        // Converts the object to a Handle so the context keeps a reference rather than the object,
        // while null clears the key.
        setValue(key, p == null ? null : Handle.valueOf(p));
    }
    
    protected void setPersistentHandle(String key, Handle h) {
        setValue(key, h);
    }

    /**
     * A Handle is dereferenced, and any other value set through setValue is returned as it is. The
     * cast to T is unchecked, so a value of the wrong type fails with ClassCastException at the
     * typed getter's cast, not here.
     */
    protected <T extends Persistent> T getPersistent(String key) {
        T result = null;
        Object value = getValue(key);
        if (value instanceof Handle) {
            result = (T)Handle.class.cast(value).dereference();
        }
        else {
            result = (T) value;
        }
        return result;
    }
    
    
    

    @Override
    public void setPropertyValue(String name, PropertyValue value) {
        // Blank names are rejected as well as null ones: a name of "  " trims to length zero and
        // throws.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }

        PropertyValue oldValue = getPropertyValue(name);
        // When the new value equals the current one, nothing changes. Otherwise a null
        // PropertyValue, or one wrapping a null value, removes the name instead of being stored.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            if (value == null || value.getValue() == null) {
                name2property.remove(name);
            }
            else {
                name2property.put(name, value);
            }
        }
    }


    public void removePropertyValue(String name) {
        // Delegates to the null path of setPropertyValue, so an unknown name is silently ignored.
        setPropertyValue(name, null);
    }


    public void setPropertyValue(String name, String value, boolean secure) {
        // Wraps the raw string with its secure flag. A null string therefore removes the property
        // instead of storing an empty wrapper.
        setPropertyValue(name, new PropertyValue(value, secure));
    }

    
    public PropertyValue getPropertyValue(String name) {
        PropertyValue result = name2property.get(name);

        return result;
    }


    /**
     * Copies the names into a new array sorted in natural String order, so changing the array does
     * not affect the stored properties.
     */
    public String[] getPropertyNames() {
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }


    @Override
    public boolean hasPropertyValue(String name) {
        // True only for names stored with a non-null inner value, because setPropertyValue never
        // keeps any other kind.
        return getPropertyValue(name) != null;
    }
}
