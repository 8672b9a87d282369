/*
 * Singleton factory that loads the stored JiraServer through the generic restore(Class) of
 * SingletonFactory. Callers get the shared instance from getInstance.
 */
package com.torrotix.anthill3.domain.singleton.bugs.jira;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class JiraServerFactory extends SingletonFactory {

    /**
     * Created eagerly when the class loads; the protected constructor keeps other packages from
     * making further instances.
     */
    private static JiraServerFactory instance = new JiraServerFactory();

    public static JiraServerFactory getInstance() {
        return instance;
    }

    protected JiraServerFactory() {
    }

    @Override
    public JiraServer restore() throws PersistenceException {
        JiraServer result = restore(JiraServer.class);

        return result;
    }

}
