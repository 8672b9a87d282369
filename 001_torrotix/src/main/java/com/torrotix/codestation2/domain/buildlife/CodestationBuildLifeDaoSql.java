/*
 * Maps CodestationBuildLife objects to and from database rows through named statements fetched
 * with getStatement, and gets connections and closing from the generic DAO base. Each insert or
 * update writes the main row first, then writes the status list's pending inserts, updates and
 * deletes, then replaces every property row for the build life. restore turns at most one row per
 * call into an object, so each finder loops over it until it returns null or a row cap is reached.
 * Properties are not read during restore: a lazy list holds a delegate that names
 * restorePropertyListForBuildLife for a later load. delete removes status and property rows before
 * the main row.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.anthill3.domain.buildlife.CodestationCompatableBuildLifeDaoSql;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The string constants below are keys passed to getStatement rather than SQL text, and every
 * statement's parameter order must match the order in which the methods here bind values.
 */
public class CodestationBuildLifeDaoSql extends CodestationCompatableBuildLifeDaoSql<CodestationBuildLife> {
    private static final Logger log = Logger.getLogger(CodestationBuildLifeDaoSql.class.getName());
    
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";

    private static final String INSERT_STATUS = "INSERT_STATUS";
    private static final String UPDATE_STATUS = "UPDATE_STATUS";
    private static final String DELETE_STATUS = "DELETE_STATUS";
    /**
     * getStatement looks up the key value, not the constant name, and here the two differ; rename
     * the value only together with the statement it names.
     */
    private static final String RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE = "RESTORE_STATUS_ARRAY_FOR_CODESTATION_BUILD_LIFE";
    /**
     * As above, this constant's value carries a CODESTATION_BUILD_LIFE suffix that its name does
     * not.
     */
    private static final String DELETE_STATUS_ARRAY_FOR_BUILD_LIFE = "DELETE_STATUS_ARRAY_FOR_CODESTATION_BUILD_LIFE";

    private static final String INSERT_PROPERTY = "INSERT_PROPERTY";
    private static final String RESTORE_PROPERTIES_FOR_BUILD_LIFE = "RESTORE_PROPERTIES_FOR_BUILD_LIFE";
    /**
     * The key value differs from the constant name, like the status array keys above.
     */
    private static final String DELETE_PROPERTIES_FOR_BUILD_LIFE = "DELETE_PROPERTIES_FOR_CODESTATION_BUILD_LIFE";

    /**
     * restoreMostRecentStatusForProjectAndStatusAndStampValue uses one of these four keys,
     * depending on which of its optional filters are non-null.
     */
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT = "RESTORE_MOST_RECENT_FOR_PROJECT";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY = "RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY"; 

    /**
     * Both keys bind the same three parameters (project id, build life id, start time); the two
     * queries differ only in which direction they read from the given build life.
     */
    private static final String RESTORE_NEXT_FOR_PROJECT = "RESTORE_NEXT_FOR_PROJECT"; 
    private static final String RESTORE_PREV_FOR_PROJECT = "RESTORE_PREV_FOR_PROJECT"; 



    //**************************************************************************
    // Persistent life cycle
    //

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(CodestationBuildLife target) throws PersistenceException {
        // insert takes the id and version as they already are on the target; only update raises
        // the version.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;

        try {
            int col = 0;
 
            // "INSERT" binds six parameters in the order ID, VER, PROJECT_HANDLE_ID,
            // USER_HANDLE_ID, LATEST_STAMP_VALUE, START_TIME; col is raised before each bind, so
            // moving a step would put a value into the wrong column.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // ID
            col++;
            stmt.setLong(col, id);

            // VER
            col++;
            stmt.setLong(col, ver);

            // PROJECT_HANDLE_ID
            Handle projectHandle = target.projectHandle;
            col++;
            // Both handles must be non-null; getId on a null handle fails, and the catch below
            // reports that as a PersistenceException.
            stmt.setLong(col, projectHandle.getId());

            // USER_HANDLE_ID
            Handle userHandle = target.userHandle;
            col++;
            stmt.setLong(col, userHandle.getId());

            // LATEST_STAMP_VALUE
            col++;
            stmt.setString(col, target.getStamp());
            
            // START_TIME
            Timestamp startTime = null;
            // With no start date, startTime stays null and that null is what setTimestamp
            // receives.
            if (target.getStartDate() != null) {
                startTime = new Timestamp(target.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);

            // The main row is written before the statuses and properties, which are stored under
            // the same build life id.
            stmt.executeUpdate();
            
            // store the buildLife's statuses
            PersistentList statusList = target.statusList;
            
            if (statusList != null) {
                // storeBuildLifeStatusArray reads the list's inserted, updated and deleted entry
                // arrays, and fixate is called only after those have been written.
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }
            
            // store the build life properties
            Collection properties = target.getProperties();
            if (properties != null) {
                // Properties are replaced as a whole: storeBuildLifeProperties deletes every
                // property row for this id and then inserts the given collection.
                storeBuildLifeProperties(id, properties);
            }
            
            
        }
        catch (Exception e) {
            // Any failure is wrapped here, including PersistenceExceptions already thrown by the
            // two store helpers.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(CodestationBuildLife target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: for example, with oldVer 4 the row is rewritten with VER 5, but only
        // where it still holds VER 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
    
        PreparedStatement stmt = null;
        int col = 0;

        try {
            // "UPDATE" binds the new VER, project, user, stamp and start time first, then ID and
            // old VER last to pick the row; the col counter must follow that order.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // NEW-VER
            col++;
            stmt.setLong(col, newVer);

            // PROJECT_HANDLE_ID
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());

            // USER_HANDLE_ID
            Handle userHandle = target.userHandle;
            col++;
            stmt.setLong(col, userHandle.getId());

            // LATEST_STAMP_VALUE
            col++;
            stmt.setString(col, target.getStamp());

            // START_TIME
            Timestamp startTime = null;
            if (target.getStartDate() != null) {
                startTime = new Timestamp(target.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);

            // ID
            col++;
            stmt.setLong(col, id);

            // OLD-VER
            col++;
            stmt.setLong(col, oldVer);
            // A count of zero means no row with this id still carries oldVer, so the method throws
            // before the target's version or its dependents are touched.
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version is raised only once the database has accepted the row, and
            // before the statuses and properties are stored.
            target.setVer(newVer);

            // store the buildLife's statuses
            PersistentList statusList = target.statusList;
            
            if (statusList != null) {
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }
            
            // store the build life properties
            Collection properties = target.getProperties();
            if (properties != null) {
                storeBuildLifeProperties(id, properties);
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public CodestationBuildLife restore(ResultSet rs) throws PersistenceException {
        // Each call advances rs by one row and returns null once the rows run out, which is how
        // the finders' loops end. Columns are read by position as ID, VER, PROJECT_HANDLE_ID,
        // USER_HANDLE_ID, LATEST_STAMP_VALUE, START_TIME, so every query passed in must select
        // them in that order.
        CodestationBuildLife result = null;
        
        try {
            if (rs.next()) {
                int col = 0;
                
                // ID
                col++;
                Long id = rs.getLong(col);
                
                // VER
                col++;
                long ver = rs.getLong(col);
                
                // PROJECT_HANDLE_ID
                col++;
                // By JDBC rules getLong gives 0 for SQL NULL, so a NULL project or user id becomes
                // a handle with id 0 rather than a null handle.
                Long projectId = rs.getLong(col);
                Handle projectHandle = new Handle(CodestationProject.class, projectId);

                // USER_HANDLE_ID
                col++;
                Long userId = rs.getLong(col);
                Handle userHandle = new Handle(User.class, userId);

                // LATEST_STAMP_VALUE
                col++;
                String latestStampValue = rs.getString(col);
                
                // START_TIME
                col++;
                Timestamp startDate = rs.getTimestamp(col);
                                
                // The fields are filled through field metadata by name, so renaming startDate,
                // projectHandle, userHandle or stamp in CodestationBuildLife breaks this restore
                // at run time.
                ClassMetaData md = ClassMetaData.get(CodestationBuildLife.class);
                FieldMetaData fmd = null;

                // ID
                result = new CodestationBuildLife(false);
                result.setId(id);
                
                // VER
                result.setVer(ver);
                
                // STARTTIME
                fmd = md.getFieldMetaData("startDate");
                fmd.injectValue(result, startDate);
                
                fmd = md.getFieldMetaData("projectHandle");
                fmd.injectValue(result, projectHandle);
                
                fmd = md.getFieldMetaData("userHandle");
                fmd.injectValue(result, userHandle);
                
                fmd = md.getFieldMetaData("stamp");
                fmd.injectValue(result, latestStampValue);
                
                //
                // lazy load the properties
                GenericNonPersistentDelegate delegate = 
                    new GenericNonPersistentDelegate(CodestationBuildLife.class, 
                        "restorePropertyListForBuildLife", new Class[] {Handle.class}, new Handle(result));
                
                result.properties = 
                    new LazyPersistentArrayList(delegate, result);
            }
            
            return result;
        }
        catch (Exception e) {
            // Failures such as a field name missing from the metadata also arrive here and are
            // reported as PersistenceException.
            throw new PersistenceException("Error restoring object from database", e);
        }
    }


    //**************************************************************************
    // Custom finders
    //

    /**
     * Restore all the BuildLives for a particular project.
     * @param projectId the project who's build lives you want.
     * @return array of restored BuildLife objects
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAllForProject(final Long projectId) throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;

        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_PROJECT));

            // project_handle_id
            stmt.setLong(1, projectId);
            
            rs = stmt.executeQuery();

            Persistent target = null;
            
            // Each call to restore consumes one row; the loop stops at the first null, so a
            // project with no build lives yields an empty array rather than null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return (CodestationBuildLife[]) resultList.toArray(new CodestationBuildLife[resultList.size()]);
    }

    /**
     * Restore the most recent buildLife for a project.
     * 
     * @param projectHandle the project of the buildLife you want
     * @param statusHandle: it can be NULL which means any statuses
     * @param stampValue: it can be NULL which means any stamps
     * @return the most recent restored BuildLife object
     * @throws PersistenceException
     */
    public CodestationBuildLife restoreMostRecentStatusForProjectAndStatusAndStampValue(
            final Handle projectHandle, final Handle statusHandle, final String stampValue) 
            throws PersistenceException {
        CodestationBuildLife result = null;
        PreparedStatement stmt = null;

        ResultSet rs = null;
        String myStampValue = stampValue;

        try {
            // Glob-style wildcards become SQL LIKE wildcards: '?' matches one character and '*'
            // any run, so "1.2.*" becomes "1.2.%" and "b-??" becomes "b-__". An '_' or '%' already
            // in the input is left as it is.
            if (myStampValue != null) {
                myStampValue = myStampValue.replace('?', '_');
                myStampValue = myStampValue.replace('*', '%');
            }

            // One of four statements is chosen by which filters are non-null. Parameter 1 is
            // always the project id, followed by the status id and then the stamp pattern when
            // those are present. projectHandle must be non-null in every branch.
            if ((statusHandle != null) && (myStampValue != null)) {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE));
                // project_handle_id
                stmt.setLong(1, projectHandle.getId());
                // latest_status_handle
                stmt.setLong(2, statusHandle.getId());
                // stamp
                stmt.setString(3, myStampValue);
            } else if (statusHandle != null) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS));
                // project_handle_id
                stmt.setLong(1, projectHandle.getId());
                // latest_status_handle
                stmt.setLong(2, statusHandle.getId());
            } else if (myStampValue != null) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE));
                
                // project_handle_id
                stmt.setLong(1, projectHandle.getId());
                // stamp
                stmt.setString(2, myStampValue);
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_MOST_RECENT_FOR_PROJECT));
                // project_handle_id
                stmt.setLong(1, projectHandle.getId());
            }
            
            rs = stmt.executeQuery();
            
            // Only the first row is turned into an object, so the result is whichever row the
            // chosen query returns first, or null when no row matches.
            result = restore(rs);
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }


    /**
     * Restore the buildLife that has the given property.
     *
     * @param name the property name, must not be null
     * @param value the property value, must not be null
     * @return the restored BuildLife object
     * @throws PersistenceException
     */
    public CodestationBuildLife restoreForCodestationBuildLifeProperty(String name, String value) 
            throws PersistenceException {
        CodestationBuildLife result = null;
        PreparedStatement stmt = null;
    
        ResultSet rs = null;
        
        try {
            // property name and value have to exist, or why would you be here
            if (name == null || value == null) {
                throw new IllegalArgumentException(
                        "Property name and value cannot be null");
            }

            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY));
            stmt.setString(1, name);
            stmt.setString(2, value);

            rs = stmt.executeQuery();
        
            // Only the first matching row is restored; any other build lives with the same name
            // and value are ignored.
            result = restore(rs);
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * First delete the dependents of the buildlife
     * 
     * @param buildLifeHandle
     * @throws PersistenceException
     */
    public void deleteDependentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        // Statuses are removed with a single statement that ignores the list's state. Properties
        // are removed by storing an empty list, which runs the delete step and then inserts
        // nothing.
        long id = buildLifeHandle.getId();
        
        // first delete all the statuses
        deleteBuildLifeStatusArray(id);
        
        // then delete the build life properties
        deleteAllPropertiesForBuildLife(id);
        
    }
    

    /**
     * Delete the BuildLife and dependents.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(CodestationBuildLife target) throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            
            // Dependents go first, so the main row is deleted only after the status and property
            // rows stored under its id are gone.
            deleteDependentsForBuildLife(new Handle(target));

            // now the dependents are gone, time to delete me!
            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            // ID
            stmt.setLong(1, target.getId());

            // Only the id is bound, so unlike update no version is compared here, and a missing
            // row is not reported.
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing build life: " 
                    + target.getId() + " object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Restore the next BuildLives for a particular Project.
     * 
     * @param buildLife The buildlife you want the next buildlife for
     * @param amount the number of build lives you want
     * @return array of restored BuildLife objects
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreNextBuildLivesForProject(
            CodestationBuildLife buildLife, Integer amount) throws PersistenceException {
        List buildLifeList = new LinkedList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // Parameters are the project id from getProject, this build life's id and its start
            // time; a null start date fails at getTime and is wrapped below.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_NEXT_FOR_PROJECT));
            
            // project_handle_id
            stmt.setLong(1, buildLife.getProject().getId());
            // buildlife_id
            stmt.setLong(2, buildLife.getId());
            // start_time
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            
            rs = stmt.executeQuery();

            CodestationBuildLife next = null;
            
            // amount caps the number of rows read: with amount 3 and only 2 rows after this one
            // the array holds 2, and with 0 or less the loop never runs and an empty array comes
            // back. A null amount fails on unboxing.
            int maxAmount = amount.intValue();
            for (int i = 0; i < maxAmount; i++) {
                
                next = restore(rs);
                if (next == null) {
                    break;
                }
                buildLifeList.add(next);
            }
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return (CodestationBuildLife[]) buildLifeList.toArray(
                new CodestationBuildLife[buildLifeList.size()]);
    }


    /**
     * Restore the previous BuildLives for a particular Project.
     * 
     * @param buildLife The buildlife you want the previous buildlife for
     * @param amount the number of build lives you want
     * @return the restored BuildLife objects
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restorePreviousBuildLivesForProject(
            CodestationBuildLife buildLife, Integer amount) throws PersistenceException {
        List buildLifeList = new LinkedList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Binding and the row cap work exactly as in restoreNextBuildLivesForProject; only the
            // statement key differs, so the query alone decides which rows count as previous and
            // in what order.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PREV_FOR_PROJECT));

            // project_handle_id
            stmt.setLong(1, buildLife.getProject().getId());

            // buildlife_id
            stmt.setLong(2, buildLife.getId());
            
            // start_time
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            
            rs = stmt.executeQuery();
            
            CodestationBuildLife previous = null;
            
            int maxAmount = amount.intValue();
            for (int i = 0; i < maxAmount; i++) {
                
                previous = restore(rs);
                if (previous == null) {
                    break;
                }
                buildLifeList.add(previous);
            }
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return (CodestationBuildLife[]) buildLifeList.toArray(
                new CodestationBuildLife[buildLifeList.size()]);
    }


    //**************************************************************************
    // Property collection
    // 
    
    /**
     * Restore the property list for the buildlife 
     */
    public List restorePropertyListForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        // Unlike restore, columns are read here by name, so the query's column order does not
        // matter. With no property rows the result is an empty list, not null.
        List result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PROPERTIES_FOR_BUILD_LIFE));
            
            // buildlife_id
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();    
            ClassMetaData cmd = null;
            
            while (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String value = rs.getString("VALUE");
                // When the VALUE column is null, the value is read from the LONG_VALUE column as a
                // string. These two columns are the ones that setShortAndLongValues fills when
                // properties are stored.
                if (value == null) {
                    value = DaoSql.DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                
                cmd = ClassMetaData.get(Property.class);
                
                // The name goes through the constructor; description and value are set by field
                // injection, so those field names in Property must stay as spelled.
                Property property = new Property(name);
                
                FieldMetaData fmd = null;
                
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(property, description);
                
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(property, value);

                result.add(property);
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring properties for a build life!", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }


    /**
     * Delete all of the properties for the buildlife, create a trivial list,
     * and then store that trivial list.
     * @param buildLifeId
     * @throws PersistenceException
     */
    private void deleteAllPropertiesForBuildLife(long buildLifeId) throws PersistenceException {
        storeBuildLifeProperties(buildLifeId, new ArrayList());
    }

    
    /**
     * Store the build life properties. Old ones will be deleted.
     * @param buildLifeId
     * @param propList
     * @throws PersistenceException
     */
    private void storeBuildLifeProperties(long buildLifeId, Collection propList) 
        throws PersistenceException {
        
        PreparedStatement stmt = null;
        
        // propList must be non-null; size() is called before the try, so a null list escapes as a
        // NullPointerException instead of a PersistenceException.
        log.trace("propList:" + propList.size());
        
        try {
            // Delete first, then reinsert: for example, 3 stored rows and a list of 2 properties
            // leave exactly those 2 rows. The delete statement is closed before stmt is reused for
            // the inserts.
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROPERTIES_FOR_BUILD_LIFE));
            // build_life_id
            stmt.setLong(1, buildLifeId);
            stmt.execute();
            close(stmt);
            
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));
            
            Iterator itr =  propList.iterator();
            
            while (itr.hasNext()) {
                // Every element must be a Property; any other type fails the cast and the whole
                // store is reported as a PersistenceException.
                Property target = (Property) itr.next();
                
                log.debug("inserting:" + target.getName());
                
                int col = 0;
                // BUILD_LIFE_ID
                col++;
                stmt.setLong(col, buildLifeId);
                
                // NAME
                col++;
                stmt.setString(col, target.getName());

                // DESCRIPTION
                col++;
                stmt.setString(col, target.getDescription());
                
                // VALUE
                col++;
                // The helper binds the value starting at position col, so INSERT_PROPERTY must
                // take its value parameter or parameters after build life id, name and
                // description.
                col = DaoSql.DaoSqlHelper.setShortAndLongValues(stmt, col, target.getValue());
                
                stmt.executeUpdate();
            }
            close(stmt);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    //**************************************************************************
    // Status collection
    //    
    
    public CodestationBuildLifeStatus[] restoreStatusArrayForBuildLife(final Handle buildLifeHandle)
        throws PersistenceException {
        // Reads every status row for the build life by column name and returns them in the query's
        // row order; with no rows the result is an empty array.
        CodestationBuildLifeStatus[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE));
            
            // build_life_id
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                Long statusId = rs.getLong("STATUS_ID");
                Handle statusHandle = new Handle(Status.class, statusId);
                // wasNull reports only the column read last, so this check must stay directly
                // after getLong on USER_ID. A NULL user becomes a null handle, while a NULL
                // STATUS_ID still becomes a handle with id 0.
                Long userId = rs.getLong("USER_ID");
                Handle userHandle = new Handle(User.class, userId);
                if (rs.wasNull()) {
                    userHandle = null;
                }
                // DATE_ASSIGNED must be non-null; getTime on a null timestamp fails and is wrapped
                // as a PersistenceException.
                Timestamp timeAssigned = rs.getTimestamp("DATE_ASSIGNED");
                Date dateAssigned = new Date(timeAssigned.getTime());
                
                // create the object
                CodestationBuildLifeStatus bls = new CodestationBuildLifeStatus(statusHandle, userHandle);
               
                // now inject the dateAssigned value...
                ClassMetaData cmd = ClassMetaData.get(CodestationBuildLifeStatus.class);
                // dateAssigned is set by field injection after construction, because the
                // constructor takes only the two handles.
                FieldMetaData fmd = null;
                fmd = cmd.getFieldMetaData("dateAssigned");
                fmd.injectValue(bls, dateAssigned);
                
                // add the status to the list
                list.add(bls);
            }
            
            // copy the contents of the list to the array and return it.
            result = new CodestationBuildLifeStatus[list.size()];
            list.toArray(result);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring status for a build life!", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Writes only the changes that the PersistentList has recorded, with one statement each for
     * inserted, updated and deleted entries, in that order. Each row is keyed by the build life id
     * and the entry's list index.
     */
    private void storeBuildLifeStatusArray(long buildLifeId, PersistentList statusList) 
        throws PersistenceException {
        ListEntry[] newEntries = statusList.getInsertedArray();
        ListEntry[] updatedEntries = statusList.getUpdatedArray();
        ListEntry[] deletedEntries = statusList.getDeletedArray();
        
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_STATUS));

            for (int i = 0; i < newEntries.length; i++) {
                int col = 0;
                CodestationBuildLifeStatus status = 
                    (CodestationBuildLifeStatus) newEntries[i].getTarget();
                
                // BUILD_LIFE_ID
                col++;
                stmt.setLong(col, buildLifeId);
                
                // INDX
                col++;
                // The entry's list index is stored next to the build life id; UPDATE_STATUS and
                // DELETE_STATUS later use this pair to find the row.
                stmt.setInt(col, newEntries[i].getIndex());
                
                // STATUS_ID
                col++;
                stmt.setLong(col, status.statusHandle.getId());
                
                // USER_ID
                col++;
                // A status written here must have a user handle, although
                // restoreStatusArrayForBuildLife can produce one without a user; getId on a null
                // handle fails and the whole store is wrapped.
                stmt.setLong(col, status.userHandle.getId());
                
                // DATE_ASSIGNED
                col++;
                stmt.setTimestamp(col, new Timestamp(status.dateAssigned.getTime()));

                stmt.executeUpdate();
            }

            close(stmt);

            //***************************************************************
            // deal with updates
            stmt = getConnection().prepareStatement(getStatement(UPDATE_STATUS));
            // UPDATE_STATUS binds status, user and date first, then build life id and index last
            // to pick the row.
            for (int i = 0; i < updatedEntries.length; i++) {
                int col = 0;
                CodestationBuildLifeStatus status = 
                    (CodestationBuildLifeStatus) updatedEntries[i].getTarget();
                
                // STATUS_ID
                col++;
                stmt.setLong(col, status.statusHandle.getId());
                
                // USER_ID
                col++;
                stmt.setLong(col, status.userHandle.getId());
                
                // DATE_ASSIGNED
                col++;
                stmt.setTimestamp(col, new Timestamp(status.dateAssigned.getTime()));

                // BUILD_LIFE_ID
                col++;
                stmt.setLong(col, buildLifeId);
                
                // index
                col++;
                stmt.setInt(col, updatedEntries[i].getIndex());
                
                stmt.executeUpdate();
            }

            close(stmt);

            //***************************************************************
            // deal with deletes
            stmt = getConnection().prepareStatement(getStatement(DELETE_STATUS));
            // A delete needs only the build life id and the entry index; the removed status object
            // itself is not read.
            for (int i = 0; i < deletedEntries.length; i++) {
                int col = 0;
                
                // BUILD_LIFE_ID
                col++;
                stmt.setLong(col, buildLifeId);
                
                // index
                col++;
                stmt.setInt(col, deletedEntries[i].getIndex());
                
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Removes every status row for the id with one statement, whatever the list's state; in the
     * code shown it is called only from deleteDependentsForBuildLife.
     */
    private void deleteBuildLifeStatusArray(long buildLifeId) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));
            
            // BUILD_LIFE_ID
            stmt.setLong(1, buildLifeId);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error deleting object", e);
        }
        finally {
            close(stmt);
        }
    }
}
