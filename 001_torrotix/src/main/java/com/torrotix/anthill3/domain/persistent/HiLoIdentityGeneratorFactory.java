/*
 * Builds a new HiLoIdentityGenerator on every createFor call. It copies the data source, table
 * name and grab size set on this factory, and picks the sequence name per class.
 */
package com.torrotix.anthill3.domain.persistent;

import javax.sql.DataSource;

/**
 * Creates HiLoIdentityGenerators for persistent classes.
 */
public class HiLoIdentityGeneratorFactory extends IdentityGeneratorFactory {
    private DataSource dataSource = null;
    private String tableName = null;
    /**
     * The default here is 1, which replaces the generator's own default of 10 because createFor
     * always passes it on.
     */
    private int grabSize = 1;
    
    // A fixed sequence name, or else a strategy deriving it from the class
    private String seqName = null;
    private TableNamingStrategy namingStrategy = null;
    
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public void setGrabSize(int grabSize) {
        this.grabSize = grabSize;
    }
    
    public void setSeqName(String seqName) {
        this.seqName = seqName;
    }
    
    public void setSeqNamingStrategy(TableNamingStrategy namingStrategy) {
        this.namingStrategy = namingStrategy;
    }
    
    @Override
    public IdentityGenerator createFor(Class clazz) {
        HiLoIdentityGenerator result = new HiLoIdentityGenerator();
        result.setDataSource(dataSource);
        result.setTableName(tableName);
        result.setGrabSize(grabSize);

        // A fixed sequence name wins over the naming strategy; with neither set, no sequence can
        // be chosen and IllegalStateException is thrown.
        if (seqName != null) {
            result.setSequenceName(seqName);
        }
        else if (namingStrategy != null) {
            result.setSequenceName(namingStrategy.getTableNameFor(clazz));
        }
        else {
            throw new IllegalStateException();
        }
        
        return result;
    }
}
