/*
 * Singleton factory that restores the persisted TeamTrack server settings as a typed
 * TeamTrackServer.
 */
package com.torrotix.anthill3.domain.singleton.bugs.teamtrack;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class TeamTrackServerFactory extends SingletonFactory {

    /**
     * Created eagerly at class load; getInstance always returns this object.
     */
    private static TeamTrackServerFactory instance = new TeamTrackServerFactory();

    public static TeamTrackServerFactory getInstance() {
        return instance;
    }

    /**
     * @return TeamTrackServer
     * @throws PersistenceException
     */
    public TeamTrackServer restore() throws PersistenceException {
        TeamTrackServer result = restore(TeamTrackServer.class);
        return result;
    }
}
