/*
 * Singleton factory that hands out new LockHolderManager instances, each given the factory's
 * current DataSource, which is fetched as the Spring bean "baseDataSource" when the singleton is
 * built and can be replaced through setDataSource for managers created afterward.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.spring.SpringSupport;

import javax.sql.DataSource;

public class LockHolderManagerFactory extends Factory {

    private static LockHolderManagerFactory instance = new LockHolderManagerFactory();

    public static LockHolderManagerFactory getInstance() {
        return instance;
    }

    private DataSource dataSource = null;

    protected LockHolderManagerFactory() {
        dataSource = (DataSource) SpringSupport.getInstance().getBean("baseDataSource");
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LockHolderManager create() {

        LockHolderManager result = new LockHolderManager();
        result.setDataSource(dataSource);

        return result;
    }
}
