/*
 * Saves and loads request plans through named SQL statements taken from getStatement. Each plan is
 * one row holding id, version, name, description and workflow id, with child property rows keyed
 * by plan id and name. insert and update write the plan row first and then call
 * storeRequestPlanProperties, which deletes every property row of the plan and inserts the current
 * list again. update uses version checking: it matches the old version and the current user, and
 * writes version plus one. restore reads one row per call and gives the plan a
 * LazyPersistentArrayList whose delegate points at lazyRestoreRequestPlanProperties with the plan
 * id.
 */
package com.torrotix.anthill3.domain.requestplan;

import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RequestPlanDaoSql extends DaoSql<RequestPlan> {
    /**
     * Used by insert and update to log an SQLException before wrapping it in a
     * PersistenceException.
     */
    private static final Logger log = Logger.getLogger(RequestPlanDaoSql.class);
    
    @Override
    public void insert(RequestPlan requestPlan)
    throws PersistenceException {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("INSERT"));

            try {
                // col counts up so each setter fills the next placeholder in the INSERT
                // statement's order; id and version are written as they stand, unlike in update.
                int col = 1;
                stmt.setLong(col++, requestPlan.getId());
                stmt.setLong(col++, requestPlan.getVer());
                stmt.setString(col++, requestPlan.getName());
                stmt.setString(col++, requestPlan.getDescription());
                // The plan must have a workflow, because its id is read directly.
                stmt.setLong(col++, requestPlan.getWorkflow().getId());

                stmt.executeUpdate();
                
                // Runs only after the plan row is written, on the same connection.
                storeRequestPlanProperties(requestPlan);
            }
            finally {
                // The finally block closes the statement even when executeUpdate or the property
                // storage throws.
                stmt.close();
            }
        }
        catch (SQLException e) {
            // Only SQLException is logged and wrapped; a PersistenceException from the property
            // steps passes through unchanged.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage(), e);
            }
            throw new PersistenceException("Error storing request plan: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public void update(RequestPlan requestPlan)
    throws PersistenceException {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            try {
                int col = 1;
                // The SET values come first (new version, name, description, workflow id), then
                // the WHERE values (id, old version, user id); for example, a plan at version 3
                // writes 4 only where the stored version is 3.
                stmt.setLong(col++, requestPlan.getVer() + 1);
                stmt.setString(col++, requestPlan.getName());
                stmt.setString(col++, requestPlan.getDescription());
                stmt.setLong(col++, requestPlan.getWorkflow().getId());
                
                stmt.setLong(col++, requestPlan.getId());
                stmt.setLong(col++, requestPlan.getVer());
                
                // user comes from the superclass, so a row belonging to another user does not
                // match.
                stmt.setLong(col++, user.getId());

                int updateCount = stmt.executeUpdate();
                // Zero rows means no row matched the id, old version and user, for example because
                // another save already raised the version; ConcurrentModificationException is
                // unchecked, so the SQLException handler does not catch it, and the in-memory
                // version stays as it was.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException("Unable to update request plan"
                            + " id='" + requestPlan.getId()
                            + "', old version = '" + requestPlan.getVer() + "'.");
                }

                // Brings the in-memory version in line with the stored one so that the next update
                // matches, for example 3 becomes 4.
                requestPlan.setVer(requestPlan.getVer() + 1);
                
                // If this step fails, the object already carries the new version.
                storeRequestPlanProperties(requestPlan);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage(), e);
            }
            throw new PersistenceException("Error updating request plan: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Replaces the stored properties of the request plan with its current ones.
     */
    protected void storeRequestPlanProperties(RequestPlan requestPlan)
    throws SQLException, PersistenceException {
        // Deleting first means removed properties disappear and re-saved names are not duplicated;
        // an empty list leaves the plan with no property rows.
        deleteRequestPlanPropertiesForRequestPlan(requestPlan);
        
        // Each entry's target supplies its own plan id, name and value to
        // insertRequestPlanProperty.
        for (ListEntry<RequestPlanProperty> entry : requestPlan.requestPlanProperties.getArray()) {
            insertRequestPlanProperty(entry);
        }
    }
    
    @Override
    public void delete(RequestPlan obj) throws PersistenceException {
        // The superclass removes the plan row first, and the security resource for the plan is
        // looked up afterwards.
        super.delete(obj);
        
        Resource resource = ResourceFactory.getInstance()
            .restoreForPersistent(obj);
        
        // A null resource means there is nothing more to remove.
        if (resource != null) {   
            @SuppressWarnings("unchecked")
            ResourceDaoSql rds = (ResourceDaoSql)Dao.getDao(resource);
            rds.delete(resource);
        }
    }
    
    @Override
    public RequestPlan[] restoreAll() throws PersistenceException {
        // The superclass result is copied into a RequestPlan[] so that callers get a typed array.
        return cloneArrayAs(super.restoreAll(), RequestPlan[].class);
    }
    
    @Override
    public RequestPlan restore(ResultSet rs)
    throws PersistenceException {
        // Stays null when no row remains, which ends caller loops such as restoreAllForWorkflow.
        RequestPlan requestPlan = null;

        try {
            // Moves forward exactly one row per call.
            if (rs.next()) {
                Long id = DaoSqlHelper.readLong(rs, "ID");
                long ver = DaoSqlHelper.readLong(rs, "VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                long workflowId = DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
                
                requestPlan = new RequestPlan(false);

                requestPlan.setId(id);
                requestPlan.setVer(ver);
                // Fields are set directly rather than through setters.
                requestPlan.name = name;
                requestPlan.description = description;
                // The workflow is kept as a Handle of class and id and is not loaded here.
                requestPlan.workflowHandle = new Handle(Workflow.class, workflowId);
                
                // The delegate records RequestPlan.class, the method name, its single Long
                // parameter type and this plan's id; no property query runs here.
                Delegate requestPlanPropertiesDelegate =
                    new GenericNonPersistentDelegate(
                            RequestPlan.class,
                            "lazyRestoreRequestPlanProperties",
                            new Class[] {Long.class},
                            id);
                requestPlan.requestPlanProperties =
                    new LazyPersistentArrayList<RequestPlanProperty>(requestPlanPropertiesDelegate, requestPlan);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring request plan: " + e.getMessage(), e);
        }

        return requestPlan;
    }
    
    public RequestPlan[] restoreAllForWorkflow(Long workflowId)
    throws PersistenceException {

        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL_FOR_WORKFLOW"));
            // The parameters are the workflow id and then the current user id; workflowId must not
            // be null, because setLong unboxes it.
            stmt.setLong(1, workflowId);
            stmt.setLong(2, user.getId());
            
            rs = stmt.executeQuery();
            RequestPlan requestPlan = null;

            // Each call consumes one row, and restore returns null once the rows run out.
            while ((requestPlan = restore(rs)) != null) {
                resultList.add(requestPlan);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring all active request plans containing workflow: "
                    + e.getMessage(), e);
        }
        finally {
            // Closes the result set and statement in every case, including on exceptions.
            close(rs, stmt);
        }

        // No matching rows gives a zero-length array, not null.
        return (RequestPlan[]) resultList.toArray(new RequestPlan[resultList.size()]);
    }
    
    @SuppressWarnings("unchecked")
    public List<RequestPlanProperty> lazyRestoreRequestPlanProperties(Long requestPlanId) throws
            PersistenceException {
        // A raw list is returned as the typed list, hence the suppression at the method.
        List result = new ArrayList();

        String sql = getStatement("RESTORE_REQUEST_PLAN_PROPERTIES_FOR_REQUEST_PLAN");

        try {
            PreparedStatement stmt = getConnection().prepareStatement(sql);

            try {
                stmt.setLong(1, requestPlanId);

                ResultSet rs = stmt.executeQuery();

                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        String value = rs.getString("VALUE");
                        
                        // When the VALUE column is null, the text is read from the LONG_VALUE CLOB
                        // instead.
                        if (value == null) {
                            value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                        }

                        // Only name and value are set; the link back to the plan is not assigned
                        // here.
                        RequestPlanProperty property = new RequestPlanProperty();
                        property.name = name;
                        property.value = value;
                        result.add(property);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Unable to restore request plan properties: " + e.getMessage(),
                    e);
        }

        return result;
    }
    
    protected void insertRequestPlanProperty(ListEntry<RequestPlanProperty> entry)
    throws SQLException, PersistenceException {
        String sql = getStatement("INSERT_REQUEST_PLAN_PROPERTY");
        // The plan id comes from the property's own plan, so each property must be attached to a
        // plan with an id.
        RequestPlanProperty requestPlanProperty = entry.getTarget();
        RequestPlan requestPlan = requestPlanProperty.getRequestPlan();
        Long requestPlanId = requestPlan.getId();
        String name = requestPlanProperty.getName();
        String value = requestPlanProperty.getPropertyValue().getValue();
        
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            stmt.setLong(1, requestPlanId);
            stmt.setString(2, name);
            // The helper binds the value starting at parameter 3, after plan id and name.
            DaoSqlHelper.setShortAndLongValues(stmt, 3, value);

            int updateCount = stmt.executeUpdate();
            // An insert that affects no row is reported as a PersistenceException rather than
            // passing silently.
            if (updateCount == 0) {
                throw new PersistenceException("Could not insert a request plan item property" +
                        " [request_plan_id='" + requestPlanId + "'].");
            }
        }
        finally {
            stmt.close();
        }
    }

    protected void updateRequestPlanProperty(ListEntry<RequestPlanProperty> entry)
    throws SQLException, PersistenceException {
        String sql = getStatement("UPDATE_REQUEST_PLAN_PROPERTY");
        RequestPlanProperty requestPlanProperty = entry.getTarget();
        RequestPlan requestPlan = requestPlanProperty.getRequestPlan();
        Long requestPlanId = requestPlan.getId();
        String name = requestPlanProperty.getName();
        String value = requestPlanProperty.getPropertyValue().getValue();

        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            // The value is bound first, then the WHERE key of plan id and name; here it is bound
            // as a single string.
            stmt.setString(1, value);
            stmt.setLong(2, requestPlanId);
            stmt.setString(3, name);

            int updateCount = stmt.executeUpdate();
            // Zero rows means no property with this plan id and name exists.
            if (updateCount == 0) {
                throw new PersistenceException("Could not update a request plan property" +
                        " [request_plan_id='" + requestPlanId + "'].");
            }
        }
        finally {
            stmt.close();
        }
    }

    protected void deleteRequestPlanProperty(ListEntry<RequestPlanProperty> entry)
    throws SQLException, PersistenceException {
        // Removes one property row identified by plan id and name; a missing row raises
        // PersistenceException.
        String sql = getStatement("DELETE_REQUEST_PLAN_PROPERTY");
        RequestPlanProperty requestPlanProperty = entry.getTarget();
        RequestPlan requestPlan = requestPlanProperty.getRequestPlan();
        Long requestPlanId = requestPlan.getId();
        String name = requestPlanProperty.getName();

        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            stmt.setLong(1, requestPlanId);
            stmt.setString(2, name);

            int updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new PersistenceException("Could not update a request plan item property" +
                        " [request_plan_id='" + requestPlanId + "'].");
            }
        }
        finally {
            stmt.close();
        }
    }

    protected void deleteRequestPlanPropertiesForRequestPlan(RequestPlan requestPlan)
    throws SQLException {
        // Removes all property rows of the plan and does not check the count, so a plan with no
        // properties passes without error.
        String sql = getStatement("DELETE_REQUEST_PLAN_PROPERTIES_FOR_REQUEST_PLAN");
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            stmt.setLong(1, requestPlan.getId());
            stmt.executeUpdate();
        }
        finally {
            stmt.close();
        }
    }

}
