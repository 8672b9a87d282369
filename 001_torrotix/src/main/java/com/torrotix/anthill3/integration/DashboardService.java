/*
 * JAX-RPC service view that hands out Dashboard stubs, either at its configured address or at a
 * given URL.
 */
package com.torrotix.anthill3.integration;

public interface DashboardService extends javax.xml.rpc.Service {
    public String getDashboardAddress();

    public Dashboard getDashboard() throws javax.xml.rpc.ServiceException;

    public Dashboard getDashboard(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
