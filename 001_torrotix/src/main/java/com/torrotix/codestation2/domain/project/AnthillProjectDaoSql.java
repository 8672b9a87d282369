package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;

/**
 * An AnthillProject is the pass-through to the build profile of the same id and has no row of its
 * own: it is restored from that profile.
 */
public class AnthillProjectDaoSql extends DaoSql<AnthillProject> {

    @Override
    public AnthillProject restore(Long id) throws PersistenceException {
        BuildProfile profile = BuildProfileFactory.getInstance().restore(id);
        return profile == null ? null : new AnthillProject(profile, false);
    }
}
