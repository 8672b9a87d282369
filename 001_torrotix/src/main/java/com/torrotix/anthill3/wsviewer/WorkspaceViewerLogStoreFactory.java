/*
 * Holds one WorkspaceViewerLogStore for the process, rooted at the wsviewer subdirectory of the
 * anthill3/logs.dir variable, so every caller of getStore shares the same active keys.
 */
package com.torrotix.anthill3.wsviewer;

import com.torrotix.devilfish.services.var.VarService;

import java.io.File;

public class WorkspaceViewerLogStoreFactory {

    private static final WorkspaceViewerLogStoreFactory instance = new WorkspaceViewerLogStoreFactory();


    public static WorkspaceViewerLogStoreFactory getInstance() {
        return instance;
    }


    private final WorkspaceViewerLogStore store;


    WorkspaceViewerLogStoreFactory() {
        // The variable is read once, when the class initializes the singleton.
        String logDirPath = VarService.getInstance().getVarValue("anthill3/logs.dir");
        File base = new File(logDirPath, "wsviewer");

        store = new WorkspaceViewerLogStore(base);
    }


    public WorkspaceViewerLogStore getStore() {
        return store;
    }

}//End Class
