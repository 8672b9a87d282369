package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.HiLoIdentityGenerator;
import com.torrotix.anthill3.domain.persistent.IdentityGenerator;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.SqlStatements;
import com.torrotix.anthill3.spring.SpringSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * Data access for the audit tree: a unit of work holds transactions, a transaction holds entities,
 * and an entity holds fields. Every method opens its own connection from dataSource and closes it
 * before returning. The unit of work finds it as the DAO of AuditUnitOfWork and calls it only
 * through delegates; audit units of work are no persistent objects it inserts or restores.
 */
public class AuditUnitOfWorkDaoSql extends Dao {
    
    private static final String INSERT = "INSERT";
    private static final String INSERT_AUDIT_TRX = "INSERT_AUDIT_TRX";
    private static final String INSERT_AUDIT_ETY = "INSERT_AUDIT_ETY";
    private static final String INSERT_AUDIT_FLD = "INSERT_AUDIT_FLD";
    
    private static final String DELETE = "DELETE";
    
    private static final String SELECT_NAMES = "SELECT_NAMES";
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static AuditUnitOfWorkDaoSql dao = null;
    /**
     * Return the singleton instance
     * @return AuditUnitOfWorkDaoSql
     */
    static AuditUnitOfWorkDaoSql getInstance() {
        // The first call looks up the "dao" bean for AuditUnitOfWork through Spring. Later calls
        // return the cached instance.
        if (dao == null) {
            dao = (AuditUnitOfWorkDaoSql) SpringSupport.getInstance()
                    .getBeanFor(AuditUnitOfWork.class, "dao");
        }
        return dao;
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /**
     * SqlStatements for this class
     */
    protected SqlStatements statements = null;
    
    /**
     * Datasource
     */
    protected DataSource dataSource = null;
    
    /**
     * Identity Generators
     */
    protected HiLoIdentityGenerator idGenerator = null;
    /**
     * Transactions and entities each get their own id sequence. Fields get no id: insertAuditField
     * writes only the parent entity's id.
     */
    protected HiLoIdentityGenerator trxIdGenerator = null;
    protected HiLoIdentityGenerator etyIdGenerator = null;
    
    /**
     * Construct the AuditUnitOfWorkDaoSql
     */
    public AuditUnitOfWorkDaoSql() {
        statements = SqlStatements.getStatements(AuditUnitOfWork.class);
        
        // get identity generators
        try {
            // Any generator that is not a HiLoIdentityGenerator fails the cast and aborts
            // construction with IllegalArgumentException.
            idGenerator = (HiLoIdentityGenerator) IdentityGenerator
                    .getGenerator(AuditUnitOfWork.class);
            trxIdGenerator = (HiLoIdentityGenerator) IdentityGenerator
                    .getGenerator(AuditTransaction.class);
            etyIdGenerator = (HiLoIdentityGenerator) IdentityGenerator
                    .getGenerator(AuditEntity.class);
        }
        catch (ClassCastException cce) {
            throw new IllegalArgumentException("Only HiLoIdentityGenerator supported for Audit objects");
        }
    }
    
    @Override
    public void insert(Persistent object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(Persistent object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Persistent restore(Long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(Persistent object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Persistent[] restoreAll() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Setter for dataSource.
     * @param dataSource the dataSource to set
     */
    public void setDataSource(DataSource dataSource) {
        // Must be set before any database method is called, because getConnection dereferences
        // dataSource.
        this.dataSource = dataSource;
    }
    
    /**
     * Insert the audit unit of work
     * @throws PersistenceException An error occurred.
     */
    public void insert(AuditUnitOfWork auditUow)
            throws PersistenceException {
        
        // generate id
        Long id = (Long) idGenerator.generateIdentity();
        // The id is set on the object before the insert runs. Transactions inserted afterwards
        // read this field as their foreign key, even if this insert then fails.
        auditUow.id = id;
        
        // insert object
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(INSERT));
            
            // Parameter order must match the INSERT statement: id, user name, time. A null time
            // throws inside the try and surfaces as PersistenceException.
            int idx = 1;
            stmt.setLong(idx++, id);
            stmt.setString(idx++, auditUow.getUserName());
            stmt.setTimestamp(idx++, new Timestamp(auditUow.getTime().getTime()));
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(conn, null, stmt);
        }
    }
    
    /**
     * Store what is new in the audit unit of work: the unit itself, then each new transaction with
     * its entities and their fields, parents first so every insert finds its parent's id. A unit
     * already stored by an earlier commit adds only the transactions audited since.
     * @throws PersistenceException An error occurred.
     */
    public void store(AuditUnitOfWork auditUow)
            throws PersistenceException {
        if (auditUow.isNew()) {
            insert(auditUow);
        }
        for (AuditTransaction auditTrx : auditUow.getAuditTransactionList()) {
            if (auditTrx.isNew) {
                insertAuditTransaction(auditTrx);
                for (AuditEntity auditEty : auditTrx.getAuditEntityList()) {
                    insertAuditEntity(auditEty);
                    for (AuditField auditFld : auditEty.getAuditFieldList()) {
                        insertAuditField(auditFld);
                    }
                }
            }
        }
    }
    
    /**
     * Insert the audit transaction
     * @throws PersistenceException An error occurred.
     */
    public void insertAuditTransaction(AuditTransaction auditTrx)
            throws PersistenceException {
        
        // generate id
        Long id = (Long) trxIdGenerator.generateIdentity();
        auditTrx.id = id;
        
        // insert object
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(INSERT_AUDIT_TRX));
            
            // The parent unit of work must already carry its id, so it has to be inserted first.
            // The store method in AuditUnitOfWorkFactoryServer keeps that order.
            int idx = 1;
            stmt.setLong(idx++, id);
            stmt.setTimestamp(idx++, new Timestamp(auditTrx.getTime().getTime()));
            stmt.setLong(idx++, auditTrx.auditUow.id);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(conn, null, stmt);
        }
    }
    
    /**
     * Insert the audit entity
     * @throws PersistenceException An error occurred.
     */
    public void insertAuditEntity(AuditEntity auditEntity)
            throws PersistenceException {
        
        // generate id
        Long id = (Long) etyIdGenerator.generateIdentity();
        auditEntity.id = id;
        
        // insert object
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(INSERT_AUDIT_ETY));
            
            int idx = 1;
            stmt.setLong(idx++, id);
            stmt.setString(idx++, auditEntity.entityName);
            
            // the entity id may be null
            Long entityId = auditEntity.entityId;
            // setLong cannot take null (unboxing would throw), so a missing entity id is bound as
            // SQL NULL of NUMERIC type.
            if (entityId != null) {
                stmt.setLong(idx++, entityId);
            }
            else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            
            // Stored as 1 or 0. restoreAuditEntity reads any nonzero value back as true.
            stmt.setInt(idx++, (auditEntity.isEntityDeleted ? 1 : 0));
            stmt.setLong(idx++, auditEntity.auditTrx.id);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(conn, null, stmt);
        }
    }
    
    /**
     * Insert the audit field
     * @throws PersistenceException An error occurred.
     */
    public void insertAuditField(AuditField auditField)
            throws PersistenceException {
        
        // insert object
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // if the length of the strings are too great, manually truncate them
            if (auditField.oldValue != null && auditField.oldValue.length() > 4000) {
                auditField.oldValue = auditField.oldValue.substring(0, 4000);
            }
            if (auditField.newValue != null && auditField.newValue.length() > 4000) {
                auditField.newValue = auditField.newValue.substring(0, 4000);
            }
            
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(INSERT_AUDIT_FLD));
            
            int idx = 1;
            // Bind order: field name, old value, new value, parent entity id. The parent entity
            // must have been inserted already so its id is set.
            stmt.setString(idx++, auditField.fieldName);
            stmt.setString(idx++, auditField.oldValue);
            stmt.setString(idx++, auditField.newValue);
            stmt.setLong(idx++, auditField.auditEntity.id);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(conn, null, stmt);
        }
    }
    
    /**
     * Retrieve all distinct usernames from the uow table.
     * @return An array of Strings representing the usernames in the 
     *         audit_uow table.
     */
    public String[] selectDistinctUserNames() throws PersistenceException {
        
        // Initialize variables
        Connection conn = null;
        PreparedStatement stmt = null;
        String [] result = null;
        
        try {
            // form sql
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(SELECT_NAMES));

            // execute sql
            ResultSet rs = stmt.executeQuery();
            
            // iterate over the result set
            List resultList = new ArrayList();
            // A null user name in the table comes back as a null element.
            while (rs.next()) {
                resultList.add(rs.getString(1));
            }
            
            // populate the result
            result = new String[resultList.size()];
            // The array is sized to the list, so toArray fills it in place. No rows gives an empty
            // array.
            result = (String[]) resultList.toArray(result);
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing object in database", e);
        }
        finally {
            close(conn, null, stmt);
        }
        
        if (result == null) {
            result = new String[0];
        }
        
        return result;
    }
    
    /**
     * Retrieve objects by the given search critiera.
     * @param userName The user name to look up by. Ignored if null.
     * @param startTime The start time to look up by. Ignored if null.
     * @param endTime The end time to look up by. Ignored if null.
     * @param start The first AuditUOW to look up.
     * @param quantity The number of objects to look up.
     * @param entityHandle An entity handle to look up by. Ignored if null.
     * @return An array of AuditUnitOfWork objects that meet the criteria
     *         supplied in the parameters.
     */
    public AuditUnitOfWork[] restoreByCriteria(String userName, Date startTime, Date endTime, 
            Integer start, Integer quantity, Handle entityHandle) throws PersistenceException {
        
        // Initialize variables
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int idx = 0;
        
        // current audit recs
        AuditUnitOfWork auditUow = null;
        AuditTransaction auditTrx = null;
        AuditEntity auditEty = null;
        AuditField auditFld = null;
        
        
        // list to hold results
        List resultList = new ArrayList();
        
        // statement
        String sql = "select " +
                "    AUDIT_UOW.ID as UOW_ID, " +
                "    AUDIT_UOW.USER_NAME, " +
                "    AUDIT_UOW.TIME, " +
                "    AUDIT_TRX.ID as TRX_ID, " +
                "    AUDIT_TRX.AUDIT_UOW_ID, " +
                "    AUDIT_TRX.TIME, " +
                "    AUDIT_ETY.ID as ETY_ID, " +
                "    AUDIT_ETY.AUDIT_TRX_ID, " +
                "    AUDIT_ETY.ENTITY_NAME, " +
                "    AUDIT_ETY.ENTITY_ID, " +
                "    AUDIT_ETY.ENTITY_DELETED, " +
                "    AUDIT_FLD.AUDIT_ETY_ID, " +
                "    AUDIT_FLD.FIELD_NAME, " +
                "    AUDIT_FLD.OLD_VALUE, " +
                "    AUDIT_FLD.NEW_VALUE " +
                "from " +
                "    AUDIT_UOW " +
                "left outer join " +
                "    AUDIT_TRX " +
                "on " +
                "    AUDIT_TRX.AUDIT_UOW_ID = AUDIT_UOW.ID " +
                "left outer join " +
                "    AUDIT_ETY " +
                "on " +
                "    AUDIT_ETY.AUDIT_TRX_ID = AUDIT_TRX.ID " +
                "left outer join " +
                "    AUDIT_FLD " +
                "on " +
                "    AUDIT_FLD.AUDIT_ETY_ID = AUDIT_ETY.ID " +
                "where " +
                "    1=1 ";
                
        // "1=1" lets every optional filter be appended the same way, as "and ...".
        StringBuilder stringBuilder = new StringBuilder(sql);
                
        // Add in the filters
        if (userName != null) {
            // Filters are appended in the same order their parameters are bound below. Changing
            // one order without the other shifts every placeholder.
            stringBuilder.append("and AUDIT_UOW.USER_NAME = ? ");
        }
        if (startTime != null) {
            stringBuilder.append("and AUDIT_UOW.TIME >= ? ");
        }
        if (endTime != null) {
            stringBuilder.append("and AUDIT_UOW.TIME <= ? ");
        }
        // These conditions apply to the joined rows. Only matching entity rows survive, so the
        // returned units of work carry just those entities and the transactions holding them.
        if (entityHandle != null) {
            stringBuilder.append("and AUDIT_ETY.ENTITY_NAME = ? ");
            stringBuilder.append("and AUDIT_ETY.ENTITY_ID = ? ");
        }
        
        // Finish up with the order by
        stringBuilder.append("order by ");
        // Duplicate detection below compares each row only with the previous row. The rows of one
        // unit of work must therefore arrive next to each other.
        stringBuilder.append("    AUDIT_UOW.TIME desc, AUDIT_UOW.ID, AUDIT_TRX.ID, AUDIT_ETY.ID ");
        
        try {
            // form sql
            conn = getConnection();
            stmt = conn.prepareStatement(stringBuilder.toString());
            
            // Load up the filters
            if (userName != null) {
                idx++;
                stmt.setString(idx, userName);
            }
            if (startTime != null) {
                idx++;
                stmt.setTimestamp(idx, new Timestamp(startTime.getTime()));
            }
            if (endTime != null) {
                idx++;
                stmt.setTimestamp(idx, new Timestamp(endTime.getTime()));
            }
            if (entityHandle != null) {
                idx++;
                // The entity name is compared with the simple class name of the handle's target,
                // without package.
                stmt.setString(idx, entityHandle.getTargetClass().getSimpleName());
                idx++;
                stmt.setLong(idx, entityHandle.getId());
            }
            
            // Keep the last records that were retrieved. Used to determine when
            // newly constructed objects are duplicates.
            AuditUnitOfWork  lastUow = null;
            AuditTransaction lastTrx = null;
            AuditEntity      lastEty = null;

            // execute sql
            rs = stmt.executeQuery();
            
            // iterate over the result set
            int rowCount = 0;
            // restore advances the cursor one row and returns null after the last row. Each row
            // yields one unit of work plus, through the outer joins, an optional transaction,
            // entity and field. A null quantity means no limit. Otherwise the loop stops at the
            // first row of a new unit of work once quantity units of work are in the result.
            while ((auditUow = restore(rs)) != null &&
                    (quantity == null || resultList.size() < quantity.intValue()
                            || auditUow.equals(lastUow))) {
                
                // A unit of work equal to the previous row's is replaced by that earlier object,
                // so children from later rows collect on one instance.
                if (auditUow.equals(lastUow)) {
                    // If there is a duplicate, just use the previous
                    auditUow = lastUow;
                }
                else {
                    // if we have reached the start number, add the object to result
                    if (start == null || rowCount >= start.intValue()) {
                        resultList.add(auditUow);
                    }
                    rowCount++;
                }
                
                // create the transaction to add to the record
                auditTrx = restoreAuditTransaction(rs, 4);
                if (auditTrx != null && auditTrx.equals(lastTrx)) {
                    // If there is a duplicate, just use the previous
                    auditTrx = lastTrx;
                }
                else {
                    auditUow.addAuditTransaction(auditTrx);
                }

                // create the entity to add to the record
                auditEty = restoreAuditEntity(rs, 7);
                if (auditEty != null) {
                    if (auditEty.equals(lastEty)) {
                        // If there is a duplicate, just use the previous
                        auditEty = lastEty;
                    }
                    else {
                        auditTrx.addAuditEntity(auditEty);
                    }
                }
                
                // create the field to add
                auditFld = restoreAuditField(rs, 12);
                // auditFld is null when the row's entity has no fields.
                if (auditEty != null) {
                    auditEty.addAuditField(auditFld);
                }
                
                // save records that were used in this iteration
                lastUow = auditUow;
                lastTrx = auditTrx;
                lastEty = auditEty;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring objects from database", e);
        }
        finally {
            close(conn, rs, stmt);
        }
        
        // populate the result
        AuditUnitOfWork[] result = new AuditUnitOfWork[resultList.size()];
        // Result order is query order, newest unit of work first.
        result = (AuditUnitOfWork[]) resultList.toArray(result);

        return result;
    }
    
    /**
     * Get the number of AuditUnitOfWork objects in the database.
     * @param userName The username to search by
     * @param startTime The startTime to search by
     * @param endTime The endTime to search by
     * @return The number of AuditUnitOfWorks in the database.
     */
    public Integer getCountByCriteria(String userName, Date startTime, Date endTime) 
            throws PersistenceException {
        
        // Initialize variables
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int idx = 0;
        Integer count = null;
        
        // statement
        String sql = "select " +
                "    count(distinct AUDIT_UOW.ID) " +
                "from " +
                "    AUDIT_UOW " +
                "left outer join " +
                "    AUDIT_TRX " +
                "on " +
                "    AUDIT_TRX.AUDIT_UOW_ID = AUDIT_UOW.ID " +
                "left outer join " +
                "    AUDIT_ETY " +
                "on " +
                "    AUDIT_ETY.AUDIT_TRX_ID = AUDIT_TRX.ID " +
                "left outer join " +
                "    AUDIT_FLD " +
                "on " +
                "    AUDIT_FLD.AUDIT_ETY_ID = AUDIT_ETY.ID " +
                "where " +
                "    1=1 ";
        
        // Add in the filters
        if (userName != null) {
            // Same filter order as the binding below.
            sql += "and AUDIT_UOW.USER_NAME = ? ";
        }
        if (startTime != null) {
            sql += "and AUDIT_UOW.TIME >= ? ";
        }
        if (endTime != null) {
            sql += "and AUDIT_UOW.TIME <= ? ";
        }
        
        try {
            // form sql
            conn = getConnection();
            stmt = conn.prepareStatement(sql);
            
            // Load up the filters
            if (userName != null) {
                idx++;
                stmt.setString(idx, userName);
            }
            if (startTime != null) {
                idx++;
                stmt.setTimestamp(idx, new Timestamp(startTime.getTime()));
            }
            if (endTime != null) {
                idx++;
                stmt.setTimestamp(idx, new Timestamp(endTime.getTime()));
            }
            
            // execute sql
            rs = stmt.executeQuery();
            // An aggregate query returns exactly one row.
            if (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring objects from database", e);
        }
        finally {
            close(conn, rs, stmt);
        }
        
        return count;
    }
    
    /**
     * Restore the next audit unit of work from the specified result set
     * @param rs The result set
     * @return The restored object
     * @throws PersistenceException Error restoring object from db.
     */
    public AuditUnitOfWork restore(ResultSet rs) 
            throws PersistenceException {
        
        // initialize variables
        AuditUnitOfWork result = null;
        int idx = 1;
        
        try {
            // Reads columns 1 to 3. Returns null when no rows remain, which ends the loop in
            // restoreByCriteria.
            if (rs.next()) {
                // construct object
                result = new AuditUnitOfWork(false); // no id arg
                result.id = rs.getLong(idx++);

                // restore values
                result.userName = rs.getString(idx++);
                result.setTime(rs.getTimestamp(idx++));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * Restore a subordinate audit transaction from the specified result set
     * @param rs The result set
     * @return The restored object
     * @throws PersistenceException Error restoring object from db.
     */
    public AuditTransaction restoreAuditTransaction(ResultSet rs, int idx) 
            throws PersistenceException {
        
        // construct object
        AuditTransaction result = new AuditTransaction(false); // no id arg
        
        try {
            // id
            Long id = rs.getLong(idx++);
            
            // if the id is null we are in an outer join and, therefore, there is no
            // such audit transaction
            if (rs.wasNull()) {
                return null;
            }
            result.id = id;

            // skip uow id
            rs.getLong(idx++);
                    
            // restore values
            result.setTime(rs.getTimestamp(idx++));
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * Restore a subordinate audit entity from the specified result set
     * @param rs The result set
     * @return The restored object
     * @throws PersistenceException Error restoring object from db.
     */
    public AuditEntity restoreAuditEntity(ResultSet rs, int idx) 
            throws PersistenceException {
        
        // construct object
        AuditEntity result = new AuditEntity(false); // no id arg
        
        try {
            // id
            Long id = rs.getLong(idx++);
            
            // if the id is null we are in an outer join and, therefore, there is no
            // such audit entity
            if (rs.wasNull()) {
                return null;
            }
            result.id = id;

            // skip trx id
            rs.getLong(idx++);
            
            // restore values
            result.entityName = rs.getString(idx++);
            // getLong maps NULL to 0, so wasNull tells a stored NULL apart from 0.
            Long entityId = rs.getLong(idx++);
            result.entityId = rs.wasNull() ? null : entityId;
            result.isEntityDeleted = (rs.getInt(idx++) != 0);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    
    /**
     * Restore a subordinate audit field from the specified result set
     * @param rs The result set
     * @return The restored object
     * @throws PersistenceException Error restoring object from db.
     */
    public AuditField restoreAuditField(ResultSet rs, int idx) 
            throws PersistenceException {
        
        // construct object
        AuditField result = new AuditField(false); // no id arg
        
        try {
            // entity id, read only for the null check
            rs.getLong(idx++);
            
            // if the id is null we are in an outer join and, therefore, there is no
            // such audit field
            if (rs.wasNull()) {
                return null;
            }

            // restore values
            result.fieldName = rs.getString(idx++);
            result.oldValue = rs.getString(idx++);
            result.newValue = rs.getString(idx++);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * Delete the specified audit unit of work
     * @throws PersistenceException An error occurred.
     */
    public void delete(AuditUnitOfWork auditUow)
            throws PersistenceException {
        long id = auditUow.id;
        Connection conn = null;
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getStatement(DELETE));
            // The DELETE statement takes the unit of work id as its only parameter.
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            
            // Zero rows affected, e.g. an id that is no longer present, is reported as an error.
            // This exception is not a SQLException, so it passes through the catch unchanged.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete AuditUnitOfWork!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting AuditUnitOfWork in database", sqle);
        }
        finally {
            close(conn, null, stmt);
        }
    }
    
    /**
     * Return the correct statement for this DAO
     * @return String
     */
    protected String getStatement(String name) {
        return statements.getStatement(name);
    }
    
    /**
     * Return a connection to the database
     * @return Connection
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        // Every call returns a new connection, which the caller must close.
        Connection result = dataSource.getConnection();
        return result;
    }
    
    /**
     * Close the specified conn, rs, stmt under exception handling
     * @param conn
     * @param rs
     * @param stmt
     */
    protected void close(Connection conn, ResultSet rs, PreparedStatement stmt) {
        // Each close is tried separately and its errors are ignored, so one failure does not stop
        // the others.
        if (conn != null) {
            try {
                conn.close();
            }
            catch (Exception e) {
                // ignore && fall-through
            }
        }
        
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                // ignore && fall-through
            }
        }
        
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                // ignore && fall-through
            }
        }
    }
}
