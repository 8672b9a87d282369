/*
 * Singleton factory that loads the stored QualityCenterServer through the generic restore(Class)
 * of SingletonFactory, returning the specific type. Callers reach it only through getInstance.
 */
package com.torrotix.anthill3.domain.singleton.bugs.mqc;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class QualityCenterServerFactory extends SingletonFactory {

    /**
     * Built when the class loads; the protected constructor keeps other packages from making more.
     */
    private static QualityCenterServerFactory instance = new QualityCenterServerFactory();

    public static QualityCenterServerFactory getInstance() {
        return instance;
    }

    protected QualityCenterServerFactory() {
    }

    @Override
    public QualityCenterServer restore() throws PersistenceException {
        QualityCenterServer result = restore(QualityCenterServer.class);

        return result;
    }

}
