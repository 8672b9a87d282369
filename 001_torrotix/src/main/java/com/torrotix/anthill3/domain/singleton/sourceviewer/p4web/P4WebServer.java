package com.torrotix.anthill3.domain.singleton.sourceviewer.p4web;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * Holds the single stored URL of the P4Web server. The factory restores it and the XML marshaller
 * reads and writes it.
 */
public class P4WebServer extends Singleton {

    private static final long serialVersionUID = 1L;

    private String serverUrl = null;

    /**
    * Constructor.
    * 
    */
    public P4WebServer() {
    }

    /**
    * Constructor. 
    * 
    * @param isNew
    */
    public P4WebServer(boolean isNew) {
        super(isNew);
    }

    /**
    * Accessor for the server URL.
    * 
    * @return the server URL.
    */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
    * Mutator for the server URL.
    * 
    * @param serverUrl the server URL to set for the perforceweb server.
    */
    public void setServerUrl(String serverUrl) {
        // This marks the object dirty on every call, even when the URL is unchanged.
        this.setDirty();
        this.serverUrl = serverUrl;
    }
}
