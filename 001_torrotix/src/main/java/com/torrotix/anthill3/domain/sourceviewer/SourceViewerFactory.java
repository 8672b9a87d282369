/*
 * Singleton entry point for loading scripted source viewers and finding where they are used. Each
 * call works through UnitOfWork.getCurrent(). restoreAll sorts its results by name. The repository
 * lookup is sent as a named delegate that carries the viewer's handle, and its result is cast to a
 * string array.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class SourceViewerFactory
extends Factory {

    /**
     * The instance is created when the class loads; the protected constructor limits further
     * instances to the package and subclasses.
     */
    private static SourceViewerFactory instance = new SourceViewerFactory();

    public static SourceViewerFactory getInstance() {
        return instance;
    }

    protected SourceViewerFactory() {}

    public ScriptedSourceViewer restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        ScriptedSourceViewer result = scope.restore(ScriptedSourceViewer.class, id);

        return result;
    }

    public ScriptedSourceViewer[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Persistent[] temp = scope.restoreAll(ScriptedSourceViewer.class);
        ScriptedSourceViewer[] result = cloneArrayAs(temp, ScriptedSourceViewer[].class);

        // Sorting with Persistent.NameComparator returns the viewers in name order.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public String[] getRepoNamesUsingSourceViewer(ScriptedSourceViewer sv) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The query runs as a delegate naming getRepoNamesUsingSourceViewer with a Handle
        // parameter, so the viewer is passed by handle rather than as the object.
        GenericDelegate delegate =
                new GenericNonPersistentDelegate(
                    ScriptedSourceViewer.class, "getRepoNamesUsingSourceViewer",
                    new Class<?>[] { Handle.class },
                    Handle.valueOf(sv));

        return (String[]) scope.executeDelegate(delegate);
    }
}
