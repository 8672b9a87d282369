/*
 * Hands out Long ids in blocks: each trip to the database reserves grabSize consecutive values for
 * one named sequence row, and later calls are served from memory until the block is used up.
 * generateIdentity decides when a grab is needed, grab opens a connection and prepares the select
 * and update statements into fields, and doGrab loops reading hi_val and conditionally raising it
 * until an update succeeds. The setters and generateIdentity are synchronized on the instance, so
 * the block counters are not advanced by two threads at once.
 */
package com.torrotix.anthill3.domain.persistent;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Hi/Lo identity generation strategy backed by a sequence table.
 */
public class HiLoIdentityGenerator extends IdentityGenerator {
    private static final Logger log = Logger.getLogger(HiLoIdentityGenerator.class.getName());
    
    /**
     * Caps the read-and-update retries in doGrab; since tries is incremented before the check, up
     * to 1001 attempts run before giving up.
     */
    static final int MAX_TRIES = 1000;
    
    private String tableName = "HI_LO_SEQ";
    private String seqName = null;
    private DataSource dataSource = null;
    
    private int grabSize = 10;
    /**
     * hi starts negative so the first generateIdentity call always grabs a block; lo counts 1 to
     * grabSize within the current block.
     */
    private long hi = -1;
    private int lo = 1;
    
    private String selectSql;
    
    private String updateSql;
    
    private PreparedStatement select;
    private PreparedStatement update;

    public HiLoIdentityGenerator() {
        initSql();
    }

    public synchronized void setTableName(String tableName) {
        this.tableName = tableName;
        // The table name is embedded in the SQL text, so both statements must be rebuilt whenever
        // it changes.
        initSql();
    }

    public synchronized void setSequenceName(String seqName) {
        this.seqName = seqName;
    }

    public synchronized void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Sets the range of identities that will be allocated at once.
     */
    public synchronized void setGrabSize(int grabSize) {
        this.grabSize = grabSize;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.IdentityGenerator#assignIdentity(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void assignIdentity(Persistent object) throws PersistenceException {
        object.setId((Long) generateIdentity());
    }
    
    public synchronized Serializable generateIdentity() throws PersistenceException {
        Serializable result = null;
        
        // Example with grabSize 10 and a stored hi_val of 100: the grab moves the row to 110 and
        // sets hi 100 and lo 1, so calls return 101 through 110; the eleventh call sees lo 11 and
        // grabs again.
        if ((hi < 0) || (lo > grabSize)) {
            if (log.isTraceEnabled()) {
                log.trace("HiLoIdentityGenerator.assignIdentity() need to grab()");
            }
            
            grab();
        }
        
        if (log.isTraceEnabled()) {
            log.trace("HiLoIdentityGenerator.assignIdentity()"
                + " lo: " + lo + ", hi: " + hi + ", grabSize: " + grabSize);
        }
        
        result = Long.valueOf(hi + lo++);
        
        return result;
    }
    
    private void initSql() {
        selectSql = "select hi_val, seq_name from " + tableName 
            + " where seq_name=?";
        
        updateSql = "update " + tableName
            + " set hi_val=?"
            + " where seq_name=?"
            + " and hi_val=?";
    }
    
    private void grab() throws PersistenceException {
        Connection conn = null;
        
        try {
            conn = dataSource.getConnection();
            
            try {
                // Auto-commit is off so the read and the conditional update share one transaction,
                // committed in doGrab on success or rolled back below on SQLException.
                conn.setAutoCommit(false);
                
                select = conn.prepareStatement(selectSql);
                
                try {
                    update = conn.prepareStatement(updateSql);
                    
                    try {
                        doGrab(conn);
                    }
                    finally {
                        update.close();
                        update = null;
                    }
                }
                finally {
                    select.close();
                    select = null;
                }
            }
            catch (SQLException e) {
                conn.rollback();
                throw e;
            }
            finally {
                conn.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    private void doGrab(Connection conn) throws SQLException, PersistenceException {
        int tries = 0;
        
        do {
            tries++;
            
            long curhi = getHi();
            
            // The update matches only while hi_val still equals the value just read, so if another
            // generator moved it in between, no row changes and the loop reads again.
            if (updateHi(curhi, curhi + grabSize)) {
                conn.commit();
                
                hi = curhi;
                lo = 1;
                
                return;
            }
        }
        while (tries <= MAX_TRIES);
        
        throw new PersistenceException("Excessive contention on sequence "
                + seqName);
    }
    
    private long getHi() throws SQLException, PersistenceException {
        select.setString(1, seqName);
        
        ResultSet rs = select.executeQuery();
        long result;
        
        try {
            if (rs.next()) {
                result = rs.getLong(1);
            }
            else {
                throw new PersistenceException("Did not find sequence named: "
                    + seqName);
            }
        }
        finally {
            rs.close();
        }
        
        return result;
    }
    
    private boolean updateHi(long curhi, long newhi) throws SQLException {
        update.setLong(1, newhi);
        update.setString(2, seqName);
        update.setLong(3, curhi);
        
        // Exactly one affected row means this generator now owns ids curhi+1 through newhi.
        return update.executeUpdate() == 1;
    }
}
