/*
 * Checks that LockHolderManager reports a failed commit as a PersistenceException and keeps the
 * holder set's pending insert. The data source is made from three dynamic proxies: the data source
 * hands out one connection, and the connection hands out one statement for every prepareStatement
 * call and throws on commit. So every write reaches the statement, and only the commit fails.
 */
package com.torrotix.anthill3.domain.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * How the lock holders of a resource are written to the database.
 */
public class LockHolderManagerTest {

    /**
     * A data source whose connections run every statement but fail to commit.
     */
    private static DataSource failingCommitDataSource() {
        // executeUpdate reports one row changed, and every other method returns null. If the
        // manager calls another method with a primitive result, the proxy machinery turns that
        // null into a NullPointerException rather than a PersistenceException.
        final Object statement = Proxy.newProxyInstance(LockHolderManagerTest.class.getClassLoader(),
                new Class[] { PreparedStatement.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "executeUpdate".equals(method.getName()) ? Integer.valueOf(1) : null;
                    }
                });
        // Only commit throws. Calls such as setAutoCommit, rollback and close return null and do
        // nothing, so the manager's cleanup after the failure can run.
        final Object connection = Proxy.newProxyInstance(LockHolderManagerTest.class.getClassLoader(),
                new Class[] { Connection.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
                        if ("commit".equals(method.getName())) {
                            throw new SQLException("commit failed");
                        }
                        return "prepareStatement".equals(method.getName()) ? statement : null;
                    }
                });
        // Every getConnection overload returns the same connection proxy.
        return (DataSource) Proxy.newProxyInstance(LockHolderManagerTest.class.getClassLoader(),
                new Class[] { DataSource.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getConnection".equals(method.getName()) ? connection : null;
                    }
                });
    }

    @Test
    public void failedCommitKeepsPendingHolderChanges() {
        LockableResource resource = new LockableResource(ResourceTypes.GENERIC, 1, false);
        resource.setId(3L);
        // A handle with id 5 is the only holder given to the manager.
        Handle added = new Handle(LockableResource.class, 5L);
        PersistentHashSet<Handle> holders = new PersistentHashSet<Handle>();
        // The holder is added to a new set, so it is a pending insert, and getInsertedArray lists
        // it.
        holders.add(added);

        LockHolderManager manager = new LockHolderManager();
        manager.setDataSource(failingCommitDataSource());
        try {
            // fail is reached only if the call returns normally despite the failed commit.
            manager.storeLockHolders(resource, holders);
            fail("the failed commit is not reported");
        }
        catch (PersistenceException e) {
            // expected
        }

        // The insert must still be pending after the failure.
        assertArrayEquals(new Object[] { added }, holders.getInsertedArray());
    }
}
