package com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * Holds the single stored URL of the ViewVC server. The factory restores it and the XML marshaller
 * reads and writes it.
 */
public class ViewVCServer extends Singleton {
    private String serverUrl = null;

    /**
    * Constructor.
    * 
    */
    public ViewVCServer() {
    }

    /**
    * Constructor. 
    * 
    * @param isNew
    */
    public ViewVCServer(boolean isNew) {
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
    * @param serverUrl the server URL to set for the viewvc server.
    */
    public void setServerUrl(String serverUrl) {
        // This marks the object dirty on every call, even when the URL is unchanged.
        this.setDirty();
        this.serverUrl = serverUrl;
    }
}
