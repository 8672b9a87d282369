/*
 * A static table of 27 operation descriptors is built once when the class loads. Each public
 * Dashboard method passes its arguments to invoke with a fixed index into that table, then
 * converts the raw reply to its declared return type. The constructors choose or create the Axis
 * service and fill four parallel lists that pair each facade class, and its array class, with a
 * type name and serializer factories. createCall copies the stub's endpoint, credentials, timeout,
 * port and properties onto a new Call and registers those lists as type mappings on the first
 * call. invoke refuses to run until an endpoint has been set.
 */
package com.torrotix.anthill3.integration;

/**
 * Axis client stub of the Dashboard port: each call is an RPC/encoded SOAP request to the
 * endpoint address, with the facade types mapped as beans and their arrays as SOAP arrays.
 */
public class DashboardSoapBindingStub extends org.apache.axis.client.Stub implements Dashboard {

    /**
     * Namespace for the operation names and for the facade and array type names that TNS builds;
     * parameter and result element names use the empty namespace instead.
     */
    private static final String NS = "integration.anthill3.torrotix.com";

    /**
     * Entries are found by position: each public method passes its own index to invoke, so
     * reordering the entries without changing those indexes would send a different operation.
     */
    private static final org.apache.axis.description.OperationDesc[] _operations =
        new org.apache.axis.description.OperationDesc[27];

    static {
        // Each entry gives the operation name, the return type name and class, then one type name
        // and class pair per parameter in call order; getProject, for example, takes three xsd
        // strings and returns a ProjectFacade.
        _operations[0] = op("getProject", TNS("ProjectFacade"), ProjectFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[1] = op("getMyProjects", TNS("ArrayOf_tns1_ProjectFacade"), ProjectFacade[].class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[2] = op("getProjectByName", TNS("ProjectFacade"), ProjectFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[3] = op("getProjectWorkflows", TNS("ArrayOf_tns1_WorkflowFacade"), WorkflowFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[4] = op("getProjectWorkflowByName", TNS("WorkflowFacade"), WorkflowFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[5] = op("getWorkflow", TNS("WorkflowFacade"), WorkflowFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[6] = op("getWorkflowServerGroups", TNS("ArrayOf_tns1_ServerGroupFacade"), ServerGroupFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[7] = op("getWorkflowServerGroupByName", TNS("ServerGroupFacade"), ServerGroupFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[8] = op("getWorkflowProperties", TNS("ArrayOf_tns1_WorkflowPropertyFacade"), WorkflowPropertyFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[9] = op("getProjectProperties", TNS("ArrayOf_tns1_ProjectPropertyFacade"), ProjectPropertyFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        // The int parameter is described with int.class; getRecentWorkflowActivity boxes
        // displaySize before it goes to invoke.
        _operations[10] = op("getRecentWorkflowActivity", TNS("ArrayOf_tns1_WorkflowActivityFacade"), WorkflowActivityFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("int"), int.class);
        _operations[11] = op("getRecentActivityForProject", TNS("ArrayOf_tns1_WorkflowActivityFacade"), WorkflowActivityFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("int"), int.class);
        _operations[12] = op("getRecentActivityForWorkflow", TNS("ArrayOf_tns1_WorkflowActivityFacade"), WorkflowActivityFacade[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("int"), int.class);
        // The workflow ids go as a SOAP array of xsd strings, using the ArrayOf_xsd_string mapping
        // the constructor registers.
        _operations[13] = op("getLatestActivityForWorkflows", TNS("ArrayOf_tns1_WorkflowActivityFacade"), WorkflowActivityFacade[].class, XSD("string"), String.class, XSD("string"), String.class, TNS("ArrayOf_xsd_string"), String[].class);
        _operations[14] = op("buildProject", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("boolean"), boolean.class);
        // The property list comes after the plain parameters, so this descriptor has six
        // parameters, in0 to in5, the last one an array of PropertyFacade beans.
        _operations[15] = op("buildProjectWithProperties", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("boolean"), boolean.class, TNS("ArrayOf_tns1_PropertyFacade"), PropertyFacade[].class);
        _operations[16] = op("runWorkflow", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[17] = op("runWorkflowWithProperties", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, TNS("ArrayOf_tns1_PropertyFacade"), PropertyFacade[].class);
        _operations[18] = op("buildProjectByName", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("boolean"), boolean.class);
        _operations[19] = op("buildProjectWithPropertiesByName", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("boolean"), boolean.class, TNS("ArrayOf_tns1_PropertyFacade"), PropertyFacade[].class);
        _operations[20] = op("runWorkflowByName", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[21] = op("runWorkflowWithPropertiesByName", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, TNS("ArrayOf_tns1_PropertyFacade"), PropertyFacade[].class);
        _operations[22] = op("getBuildRequest", TNS("BuildRequestFacade"), BuildRequestFacade.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[23] = op("getMyPreflightWorkflows", TNS("ArrayOf_tns1_WorkflowFacade"), WorkflowFacade[].class, XSD("string"), String.class, XSD("string"), String.class);
        _operations[24] = op("getArtifactsLocationsForBuildLifeId", TNS("ArrayOf_xsd_string"), String[].class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
        // Unlike its neighbours, this entry takes no password: the second parameter is an xsd
        // boolean, which matches the arguments getArtifactSetsForWorkflowId sends.
        _operations[25] = op("getArtifactSetsForWorkflowId", TNS("ArrayOf_tns1_ArtifactSetFacade"), ArtifactSetFacade[].class, XSD("string"), String.class, XSD("boolean"), boolean.class, XSD("string"), String.class, XSD("string"), String.class);
        // The result is a plain xsd string, so no bean or array mapping is involved in reading it.
        _operations[26] = op("getBuildSummaryLink", XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class, XSD("string"), String.class);
    }

    /**
     * Qualifies the simple types string, int and boolean in the XML Schema namespace; a new QName
     * is made on each call.
     */
    private static javax.xml.namespace.QName XSD(String name) {
        return new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", name);
    }

    private static javax.xml.namespace.QName TNS(String name) {
        return new javax.xml.namespace.QName(NS, name);
    }

    /**
     * Describes an RPC/encoded operation whose parameters, given as pairs of type and class, are
     * named in0, in1, ... and whose result is named after the operation.
     */
    private static org.apache.axis.description.OperationDesc op(String name, javax.xml.namespace.QName returnType,
            Class<?> returnClass, Object... params) {
        // Every descriptor is built the same way, so parameter names, style and use change in one
        // place for all 27 operations.
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName(name);
        // Steps over the values two at a time, type name then class: six values give i = 0, 2, 4
        // and parameters in0, in1, in2. An odd count would throw when reading params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            // Each parameter is IN only and is carried in neither a request nor a response header.
            oper.addParameter(new org.apache.axis.description.ParameterDesc(
                new javax.xml.namespace.QName("", "in" + (i / 2)), org.apache.axis.description.ParameterDesc.IN,
                (javax.xml.namespace.QName) params[i], (Class<?>) params[i + 1], false, false));
        }
        oper.setReturnType(returnType);
        oper.setReturnClass(returnClass);
        // The reply element is expected to be named after the operation plus Return, for example
        // getProjectReturn, in the empty namespace.
        oper.setReturnQName(new javax.xml.namespace.QName("", name + "Return"));
        // Style and use are the same for every operation, and the parameters are encoded in the
        // order in which they were added above.
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        return oper;
    }

    /**
     * Four parallel lists: entry i of each list describes one type mapping. addBean and addArray
     * always append to all four, and createCall reads them by the same index.
     */
    private final java.util.List<Class<?>> cachedSerClasses = new java.util.ArrayList<Class<?>>();
    private final java.util.List<javax.xml.namespace.QName> cachedSerQNames = new java.util.ArrayList<javax.xml.namespace.QName>();
    /**
     * These lists hold factory classes, not instances; createCall casts each one back to Class
     * when it registers the mapping.
     */
    private final java.util.List<Object> cachedSerFactories = new java.util.ArrayList<Object>();
    private final java.util.List<Object> cachedDeserFactories = new java.util.ArrayList<Object>();

    /**
     * Uses a new Axis service and sets no endpoint, so invoke throws NoEndPointException until
     * cachedEndpoint gets a value.
     */
    public DashboardSoapBindingStub() throws org.apache.axis.AxisFault {
        this(null);
    }

    /**
     * Delegates first so the service and the type lists are set up, then records the endpoint that
     * invoke requires.
     */
    public DashboardSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        this(service);
        super.cachedEndpoint = endpointURL;
    }

    public DashboardSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // A null service is replaced with a new Axis client Service; the no-argument constructor
        // always takes this path.
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        }
        else {
            super.service = service;
        }
        ((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
        // Lists the nine facade types that appear as parameters or results in the operation table.
        // A facade added to the table also needs adding here so that it and its array type get
        // mappings.
        Class<?>[] beans = {ProjectFacade.class, WorkflowFacade.class, ServerGroupFacade.class, PropertyFacade.class, ProjectPropertyFacade.class, WorkflowPropertyFacade.class, WorkflowActivityFacade.class, BuildRequestFacade.class, ArtifactSetFacade.class};
        for (Class<?> bean : beans) {
            // Takes the text after the last dot of the class name, so ProjectFacade gives the type
            // names ProjectFacade and ArrayOf_tns1_ProjectFacade.
            String name = bean.getName().substring(bean.getName().lastIndexOf('.') + 1);
            addBean(TNS(name), bean);
            // A zero-length array is created only to get the array class, for example
            // ProjectFacade[].class, from a class held in a variable.
            addArray(TNS("ArrayOf_tns1_" + name), java.lang.reflect.Array.newInstance(bean, 0).getClass());
        }
        // String arrays are mapped on their own because String is not among the beans; entries 13
        // and 24 use this type.
        addArray(TNS("ArrayOf_xsd_string"), String[].class);
    }

    private void addBean(javax.xml.namespace.QName qName, Class<?> cls) {
        cachedSerQNames.add(qName);
        cachedSerClasses.add(cls);
        cachedSerFactories.add(org.apache.axis.encoding.ser.BeanSerializerFactory.class);
        cachedDeserFactories.add(org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
    }

    private void addArray(javax.xml.namespace.QName qName, Class<?> cls) {
        cachedSerQNames.add(qName);
        cachedSerClasses.add(cls);
        cachedSerFactories.add(org.apache.axis.encoding.ser.ArraySerializerFactory.class);
        cachedDeserFactories.add(org.apache.axis.encoding.ser.ArrayDeserializerFactory.class);
    }

    /**
     * Starts from the base Axis call and copies onto it only the stub settings that have a value,
     * so Axis defaults apply to the rest.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Every property set on the stub is passed to the call, with each key cast to String.
            java.util.Enumeration<?> keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            // The type mappings are registered with the first call; later calls share them.
            synchronized (this) {
                if (firstCall()) {
                    _call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
                    // Walks the four lists with one index, pairing class, type name, serializer
                    // factory and deserializer factory.
                    for (int i = 0; i < cachedSerFactories.size(); ++i) {
                        _call.registerTypeMapping(cachedSerClasses.get(i), cachedSerQNames.get(i),
                            (Class<?>) cachedSerFactories.get(i), (Class<?>) cachedDeserFactories.get(i), false);
                    }
                }
            }
            return _call;
        }
        catch (Throwable _t) {
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Sends one operation and returns its raw result; a fault comes back as its exception.
     */
    private Object invoke(int operation, Object[] args) throws java.rmi.RemoteException {
        // Checked before a Call is built, so a stub with no endpoint fails without using the
        // service.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        // The descriptor supplies the parameter and return types; the operation name set below
        // adds the namespace that the descriptor's plain name lacks.
        _call.setOperation(_operations[operation]);
        _call.setUseSOAPAction(true);
        // Every request carries an empty SOAPAction header, and the SOAP version is fixed at 1.1.
        _call.setSOAPActionURI("");
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName(NS, _operations[operation].getName()));
        setRequestHeaders(_call);
        setAttachments(_call);
        // Arguments are matched to in0, in1, ... by position, so each caller passes them in
        // descriptor order with primitives boxed.
        Object _resp = _call.invoke(args);
        // A RemoteException returned as the result is thrown here, so it never reaches convert or
        // the caller as a value.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) _resp;
        }
        // Attachments of the reply are collected only after a result that is not a fault.
        extractAttachments(_call);
        return _resp;
    }

    /**
     * type.cast succeeds for null and for values already of the type, so a null reply comes back
     * as null. Any other value goes to Axis JavaUtils.convert, which can turn, for instance, an
     * array or list with another element type into ProjectFacade[].
     */
    private static Object convert(Object value, Class<?> type) {
        try {
            return type.cast(value);
        }
        catch (ClassCastException e) {
            return org.apache.axis.utils.JavaUtils.convert(value, type);
        }
    }

    /**
     * Each method below works the same way: it calls invoke with its index in the operation table
     * and its arguments in descriptor order, then converts the reply to its return type.
     */
    public ProjectFacade getProject(String username, String password, String projectId) throws java.rmi.RemoteException {
        Object _resp = invoke(0, new Object[] {username, password, projectId});
        return (ProjectFacade) convert(_resp, ProjectFacade.class);
    }

    public ProjectFacade[] getMyProjects(String username, String password) throws java.rmi.RemoteException {
        Object _resp = invoke(1, new Object[] {username, password});
        return (ProjectFacade[]) convert(_resp, ProjectFacade[].class);
    }

    public ProjectFacade getProjectByName(String username, String password, String projectName) throws java.rmi.RemoteException {
        Object _resp = invoke(2, new Object[] {username, password, projectName});
        return (ProjectFacade) convert(_resp, ProjectFacade.class);
    }

    public WorkflowFacade[] getProjectWorkflows(String username, String password, String projectId) throws java.rmi.RemoteException {
        Object _resp = invoke(3, new Object[] {username, password, projectId});
        return (WorkflowFacade[]) convert(_resp, WorkflowFacade[].class);
    }

    public WorkflowFacade getProjectWorkflowByName(String username, String password, String projectId, String workflowName) throws java.rmi.RemoteException {
        Object _resp = invoke(4, new Object[] {username, password, projectId, workflowName});
        return (WorkflowFacade) convert(_resp, WorkflowFacade.class);
    }

    public WorkflowFacade getWorkflow(String username, String password, String workflowId) throws java.rmi.RemoteException {
        Object _resp = invoke(5, new Object[] {username, password, workflowId});
        return (WorkflowFacade) convert(_resp, WorkflowFacade.class);
    }

    public ServerGroupFacade[] getWorkflowServerGroups(String username, String password, String workflowId) throws java.rmi.RemoteException {
        Object _resp = invoke(6, new Object[] {username, password, workflowId});
        return (ServerGroupFacade[]) convert(_resp, ServerGroupFacade[].class);
    }

    public ServerGroupFacade getWorkflowServerGroupByName(String username, String password, String workflowId, String serverGroupName) throws java.rmi.RemoteException {
        Object _resp = invoke(7, new Object[] {username, password, workflowId, serverGroupName});
        return (ServerGroupFacade) convert(_resp, ServerGroupFacade.class);
    }

    public WorkflowPropertyFacade[] getWorkflowProperties(String username, String password, String workflowId) throws java.rmi.RemoteException {
        Object _resp = invoke(8, new Object[] {username, password, workflowId});
        return (WorkflowPropertyFacade[]) convert(_resp, WorkflowPropertyFacade[].class);
    }

    public ProjectPropertyFacade[] getProjectProperties(String username, String password, String projectId) throws java.rmi.RemoteException {
        Object _resp = invoke(9, new Object[] {username, password, projectId});
        return (ProjectPropertyFacade[]) convert(_resp, ProjectPropertyFacade[].class);
    }

    public WorkflowActivityFacade[] getRecentWorkflowActivity(String username, String password, int displaySize) throws java.rmi.RemoteException {
        // displaySize is boxed because invoke takes an Object array; the descriptor's int class
        // makes Axis encode it as xsd:int.
        Object _resp = invoke(10, new Object[] {username, password, Integer.valueOf(displaySize)});
        return (WorkflowActivityFacade[]) convert(_resp, WorkflowActivityFacade[].class);
    }

    public WorkflowActivityFacade[] getRecentActivityForProject(String username, String password, String projectId, int displaySize) throws java.rmi.RemoteException {
        Object _resp = invoke(11, new Object[] {username, password, projectId, Integer.valueOf(displaySize)});
        return (WorkflowActivityFacade[]) convert(_resp, WorkflowActivityFacade[].class);
    }

    public WorkflowActivityFacade[] getRecentActivityForWorkflow(String username, String password, String workflowId, int displaySize) throws java.rmi.RemoteException {
        Object _resp = invoke(12, new Object[] {username, password, workflowId, Integer.valueOf(displaySize)});
        return (WorkflowActivityFacade[]) convert(_resp, WorkflowActivityFacade[].class);
    }

    public WorkflowActivityFacade[] getLatestActivityForWorkflows(String username, String password, String[] workflowIds) throws java.rmi.RemoteException {
        Object _resp = invoke(13, new Object[] {username, password, workflowIds});
        return (WorkflowActivityFacade[]) convert(_resp, WorkflowActivityFacade[].class);
    }

    public BuildRequestFacade buildProject(String username, String password, String projectId, String comment, boolean checkoutLatest) throws java.rmi.RemoteException {
        // checkoutLatest is boxed as a Boolean and sent as the fifth parameter, in4.
        Object _resp = invoke(14, new Object[] {username, password, projectId, comment, Boolean.valueOf(checkoutLatest)});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade buildProjectWithProperties(String username, String password, String projectId, String comment, boolean checkoutLatest, PropertyFacade[] propMapList) throws java.rmi.RemoteException {
        // The property array goes last, as in5, and is encoded with the
        // ArrayOf_tns1_PropertyFacade mapping.
        Object _resp = invoke(15, new Object[] {username, password, projectId, comment, Boolean.valueOf(checkoutLatest), propMapList});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade runWorkflow(String username, String password, String workflowId, String comment, String versionList) throws java.rmi.RemoteException {
        Object _resp = invoke(16, new Object[] {username, password, workflowId, comment, versionList});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade runWorkflowWithProperties(String username, String password, String workflowId, String comment, String versionList, PropertyFacade[] propMapList) throws java.rmi.RemoteException {
        Object _resp = invoke(17, new Object[] {username, password, workflowId, comment, versionList, propMapList});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade buildProjectByName(String username, String password, String projectName, String comment, boolean checkoutLatest) throws java.rmi.RemoteException {
        Object _resp = invoke(18, new Object[] {username, password, projectName, comment, Boolean.valueOf(checkoutLatest)});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade buildProjectWithPropertiesByName(String username, String password, String projectName, String comment, boolean checkoutLatest, PropertyFacade[] propMapList) throws java.rmi.RemoteException {
        Object _resp = invoke(19, new Object[] {username, password, projectName, comment, Boolean.valueOf(checkoutLatest), propMapList});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade runWorkflowByName(String username, String password, String projectName, String workflowName, String comment) throws java.rmi.RemoteException {
        // projectName, workflowName and comment are sent as in2, in3 and in4, all xsd strings,
        // matching entry 20.
        Object _resp = invoke(20, new Object[] {username, password, projectName, workflowName, comment});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade runWorkflowWithPropertiesByName(String username, String password, String projectName, String workflowName, String comment, PropertyFacade[] propMapList) throws java.rmi.RemoteException {
        Object _resp = invoke(21, new Object[] {username, password, projectName, workflowName, comment, propMapList});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public BuildRequestFacade getBuildRequest(String username, String password, String requestId) throws java.rmi.RemoteException {
        Object _resp = invoke(22, new Object[] {username, password, requestId});
        return (BuildRequestFacade) convert(_resp, BuildRequestFacade.class);
    }

    public WorkflowFacade[] getMyPreflightWorkflows(String username, String password) throws java.rmi.RemoteException {
        Object _resp = invoke(23, new Object[] {username, password});
        return (WorkflowFacade[]) convert(_resp, WorkflowFacade[].class);
    }

    public String[] getArtifactsLocationsForBuildLifeId(String username, String password, String workflowId, String buildLifeId, String artifactSetName) throws java.rmi.RemoteException {
        Object _resp = invoke(24, new Object[] {username, password, workflowId, buildLifeId, artifactSetName});
        // The reply is read with the ArrayOf_xsd_string mapping that the constructor registers.
        return (String[]) convert(_resp, String[].class);
    }

    public ArtifactSetFacade[] getArtifactSetsForWorkflowId(String username, boolean includeHistorical, String workflowId, String buildLifeId) throws java.rmi.RemoteException {
        // No password is sent: the four arguments are username, the boxed flag, workflowId and
        // buildLifeId, in the order entry 25 describes.
        Object _resp = invoke(25, new Object[] {username, Boolean.valueOf(includeHistorical), workflowId, buildLifeId});
        return (ArtifactSetFacade[]) convert(_resp, ArtifactSetFacade[].class);
    }

    public String getBuildSummaryLink(String username, String password, String buildLifeId) throws java.rmi.RemoteException {
        Object _resp = invoke(26, new Object[] {username, password, buildLifeId});
        // A String reply is returned as it is; a reply of any other type goes through
        // JavaUtils.convert.
        return (String) convert(_resp, String.class);
    }
}
