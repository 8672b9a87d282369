/*
 * Stores a token with two context handles, then restores it in a second unit of work. There it
 * loads both contexts one at a time, adds a third and stores it again. A third unit of work checks
 * that all three contexts come back. Each unit of work is created as the system user and closed in
 * its own finally block.
 */
package com.torrotix.anthill3.domain.authtoken;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tokens and their context rows through the server's units of work, on the database that
 * UnitOfWorkFactoryServerTest makes.
 */
public class AuthTokenDaoSqlTest {

    /**
     * One database is created for the whole class and dropped after its last test.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void aRestoredContextIsNotInsertedAgainWhenTheTokenIsSaved() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            AuthToken token = new AuthToken("context-token", AuthToken.NEVER_EXPIRE);
            // The handles are built from fixed ids, so the restored handles can be compared by
            // value.
            token.addContextHandle(User.class, new Handle(User.class, 3L));
            token.addContextHandle(Project.class, new Handle(Project.class, 7L));
            token.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            AuthToken token = AuthTokenFactory.getInstance().restoreForToken("context-token");
            // Both stored contexts are loaded before the token is changed, so it is saved again
            // holding restored entries.
            AuthTokenFactory.getInstance().restoreContextForAuthToken(token, User.class);
            AuthTokenFactory.getInstance().restoreContextForAuthToken(token, Project.class);
            assertEquals(new Handle(User.class, 3L), token.getContextHandle(User.class));
            assertEquals(new Handle(Project.class, 7L), token.getContextHandle(Project.class));
            // Only the Role context is new at this save, while the other two came back from the
            // database.
            token.addContextHandle(Role.class, new Handle(Role.class, 5L));
            token.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            AuthToken token = AuthTokenFactory.getInstance().restoreForToken("context-token");
            AuthTokenFactory.getInstance().restoreAllContextsForAuthToken(token);
            // Exactly three contexts must come back: the two restored ones once each, and the
            // added Role.
            assertEquals(3, token.getContextMap().size());
            assertEquals(new Handle(Role.class, 5L), token.getContextHandle(Role.class));
        }
        finally {
            uow.close();
        }
    }
}
