/*
 * Axis client service that builds DashboardSoapBindingStub instances for its one port, named
 * Dashboard. The endpoint address lives in a mutable field with a local default.
 * setDashboardEndpointAddress or setEndpointAddress replace it, and getDashboard() and
 * getPort(Class) read it each time they create a stub. Stubs made before an address change keep
 * the old URL, so set the address first.
 */
package com.torrotix.anthill3.integration;

public class DashboardServiceLocator extends org.apache.axis.client.Service implements DashboardService {

    public DashboardServiceLocator() {
    }


    public DashboardServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public DashboardServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    /**
     * Default endpoint; it is parsed into a URL only when a stub is requested, so a bad value
     * fails late.
     */
    private java.lang.String Dashboard_address = "http://localhost:8080/services/Dashboard";

    public java.lang.String getDashboardAddress() {
        return Dashboard_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String DashboardWSDDServiceName = "Dashboard";

    public java.lang.String getDashboardWSDDServiceName() {
        return DashboardWSDDServiceName;
    }

    public void setDashboardWSDDServiceName(java.lang.String name) {
        DashboardWSDDServiceName = name;
    }

    public Dashboard getDashboard() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(Dashboard_address);
        }
        catch (java.net.MalformedURLException e) {
            // A malformed configured address surfaces as a ServiceException rather than a
            // MalformedURLException.
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getDashboard(endpoint);
    }

    public Dashboard getDashboard(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
       try {
            com.torrotix.anthill3.integration.DashboardSoapBindingStub _stub = new com.torrotix.anthill3.integration.DashboardSoapBindingStub(portAddress, this);
            // The stub's port name comes from the WSDD service name, which starts as "Dashboard"
            // and can be changed by the setter above.
            _stub.setPortName(getDashboardWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault during stub construction yields null instead of an exception, so
            // callers of this overload must check for null.
            return null;
        }
    }

    public void setDashboardEndpointAddress(java.lang.String address) {
        Dashboard_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts Dashboard itself or any subinterface, and builds a stub at the current
            // address field.
            if (Dashboard.class.isAssignableFrom(serviceEndpointInterface)) {
                com.torrotix.anthill3.integration.DashboardSoapBindingStub _stub = new com.torrotix.anthill3.integration.DashboardSoapBindingStub(new java.net.URL(Dashboard_address), this);
                _stub.setPortName(getDashboardWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Any failure, including a bad address or a null interface argument, becomes a
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a "Dashboard" QName in any namespace gets the
        // default stub.
        if ("Dashboard".equals(inputPortName)) {
            return getDashboard();
        }
        else  {
            // Other port names still get a Dashboard stub, provided the interface matches, and it
            // is relabelled with the given QName; a non-Dashboard interface throws instead.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("integration.anthill3.torrotix.com", "DashboardService");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built on first call and reused; it holds one QName.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("integration.anthill3.torrotix.com", "Dashboard"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the exact name "Dashboard" is accepted; any other name throws and leaves the
        // address unchanged.
        if ("Dashboard".equals(portName)) {
            setDashboardEndpointAddress(address);
        }
        else
        { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // The namespace is dropped, and the name is matched on its local part as in the String
        // overload.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
