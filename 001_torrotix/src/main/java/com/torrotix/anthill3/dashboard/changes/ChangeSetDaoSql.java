/*
 * Reads dashboard pages of builds, or of change sets, from the database for the inherited user
 * field. The three build queries fetch the matching builds and keep only those inside the
 * requested page. They then run one query per build for its change sets and two per change set for
 * its changes and properties. The three change queries read change sets joined with their builds
 * in one pass, page them by distinct change set id and then attach changes and properties. Each
 * public method picks a named SQL statement by appending flag suffixes to a base key, and binds
 * parameters in the fixed order: scope id, start, end, user id.
 */
package com.torrotix.anthill3.dashboard.changes;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Restores builds and change sets for the dashboard from the database.
 */
                  
public class ChangeSetDaoSql extends DaoSql {
    /**
     * Base keys of the named SQL statements passed to getStatement. The build and change-set keys
     * may be extended by the suffixes below, so a statement must exist under every combined name a
     * caller can produce.
     */
    private static final String GET_BUILDS = "GET_BUILDS";
    private static final String GET_CHANGES = "GET_CHANGES";
    private static final String GET_CHANGE_SET_PROPERTIES = "GET_CHANGE_SET_PROPERTIES";
    private static final String GET_CHANGE_SETS = "GET_CHANGE_SETS";
    private static final String GET_CHANGE_SETS_FOR_PROJECT = "GET_CHANGE_SETS_FOR_PROJECT";
    private static final String GET_CHANGE_SETS_FOR_WORKFLOW = "GET_CHANGE_SETS_FOR_WORKFLOW";
    private static final String GET_CHANGE_SETS_BY_BUILD_LIFE = "GET_CHANGE_SETS_BY_BUILD_LIFE";
    private static final String GET_BUILDS_FOR_PROJECT = "GET_BUILDS_FOR_PROJECT";
    private static final String GET_BUILDS_FOR_WORKFLOW = "GET_BUILDS_FOR_WORKFLOW";
    
    /**
     * Suffixes are always appended in the order ignore, time, inactive. For example, a
     * time-constrained page with both flags false selects GET_BUILDS_TIME_CONSTRAINED, and all
     * three set selects GET_BUILDS_IGNORE_NO_CHANGES_TIME_CONSTRAINED_INCLUDE_INACTIVE.
     */
    private static final String IGNORE_NO_CHANGES = "_IGNORE_NO_CHANGES";
    private static final String TIME_CONSTRAINED = "_TIME_CONSTRAINED";

	/**
	 * Only the three build queries append this suffix; the change-set queries never do.
	 */
	private static final String INCLUDE_INACTIVE = "_INCLUDE_INACTIVE";
    
    /**
     * Returns one page of builds across all projects, each filled with its change sets, changes
     * and properties. The total in the result counts every matching row, not just the rows of the
     * page.
     */
    public PageQueryResult getBuilds(Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) 
    throws PersistenceException {
    	try {
	        Connection conn = getConnection();
	        
	        // The key depends on both flags and on whether the page has a time window, so one
	        // method can reach up to eight different statements.
	        String sql = getStatement(
                GET_BUILDS
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : "")
	        );
	        
	        // get builds
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            // Placeholders are bound by position: the optional start and end timestamps first,
	            // then the user id, so each time-constrained statement must declare its parameters
	            // in that order.
	            int index = 1;
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
	            
	            ResultSet rs = pstmt.executeQuery();
	            // restoreBuilds closes the result set itself; the finally block then closes the
	            // statement, even if restoring fails.
	            result = restoreBuilds(rs, page);
	        }
	        finally {
	            close(pstmt);
	        }
	                    
	        // add change sets
    		addChangeSets(result, conn);
    		
	        return result;
        }
        catch (SQLException e) {
            // Any SQL failure, including one raised while adding change sets, is wrapped in a
            // PersistenceException with the cause kept.
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    /**
     * Same as getBuilds but limited to one project. The project id is bound as the first
     * parameter, before the time window and the user id.
     */
    public PageQueryResult getBuildsForProject
    (long projectId, Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) 
    throws PersistenceException {
    	try {
	        Connection conn = getConnection();

	        String sql = getStatement(
                GET_BUILDS_FOR_PROJECT
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : "")
	        );
	        
	        // get builds
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            int index = 1;
	            pstmt.setLong(index++, projectId);
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
	            
	            ResultSet rs = pstmt.executeQuery();
	            result = restoreBuilds(rs, page);
	        }
	        finally {
	            close(pstmt);
	        }
		
	        // add change sets
	        addChangeSets(result, conn);

	        return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    /**
     * Same as getBuilds but limited to one workflow. The workflow id is the first parameter, ahead
     * of the optional timestamps and the user id.
     */
    public PageQueryResult getBuildsForWorkflow
    (long workflowId, Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) 
    throws PersistenceException {
    	try {
	        Connection conn = getConnection();

	        String sql = getStatement(
                GET_BUILDS_FOR_WORKFLOW
                    + (ignoreBuildsWithNoChanges ? IGNORE_NO_CHANGES : "")
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
                    + (includeInactive ? INCLUDE_INACTIVE : "")
	        );
	        
	        // get builds
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            int index = 1;
	            pstmt.setLong(index++, workflowId);
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
	            
	            ResultSet rs = pstmt.executeQuery();
	            result = restoreBuilds(rs, page);
	        }
	        finally {
	            close(pstmt);
	        }
		
	        // add change sets
    		addChangeSets(result, conn);
    		
	        return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    /**
     * Returns a page of change sets across all projects, each holding the builds that include it
     * plus its changes and properties. Unlike the build methods, changes are added while the
     * change-set statement is still open.
     */
    public PageQueryResult getChanges(Page page) throws PersistenceException {
        try {
            Connection conn = getConnection();

    		// get change sets with their builds
	        String sql = getStatement(
                GET_CHANGE_SETS
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
            );
	        
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            // The bind order matches the build queries: optional start and end, then the user
	            // id.
	            int index = 1;
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
    	        
	            ResultSet rs = pstmt.executeQuery();
	            result = restoreChangeSetsWithBuilds(rs, page);
	            addChanges(result, conn);
	        }
	        finally {
	            close(pstmt);
	        }

	        return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }
    
    /**
     * Project-limited variant of getChanges; the project id takes parameter 1, so the timestamps
     * shift to 2 and 3 and the user id follows them.
     */
    public PageQueryResult getChangesForProject(long projectId, Page page) throws PersistenceException {
        try {
            Connection conn = getConnection();

    		// get change sets with their builds
	        String sql = getStatement(
                GET_CHANGE_SETS_FOR_PROJECT
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
            );
	        
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            int index = 1;
	            pstmt.setLong(index++, projectId);
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
	        
	            ResultSet rs = pstmt.executeQuery();
	            result = restoreChangeSetsWithBuilds(rs, page);
	            addChanges(result, conn);
	        }
	        finally {
	            close(pstmt);
	        }

	        return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    /**
     * Workflow-limited variant of getChanges with the workflow id bound first.
     */
    public PageQueryResult getChangesForWorkflow(long workflowId, Page page) throws PersistenceException {
        try {
            Connection conn = getConnection();

    		// get change sets with their builds
	        String sql = getStatement(
                GET_CHANGE_SETS_FOR_WORKFLOW
                    + (page.isTimeConstrained() ? TIME_CONSTRAINED : "")
            );
	        
	        PreparedStatement pstmt = conn.prepareStatement(sql);
	        PageQueryResult result;
	        try {
	            int index = 1;
	            pstmt.setLong(index++, workflowId);
	            if (page.isTimeConstrained()) {
	                pstmt.setTimestamp(index++, new Timestamp(page.getStart().getTime()));
	                pstmt.setTimestamp(index++, new Timestamp(page.getEnd().getTime()));
	            }
	            pstmt.setLong(index++, user.getId());
	            
	            ResultSet rs = pstmt.executeQuery();
	            result = restoreChangeSetsWithBuilds(rs, page);
	            addChanges(result, conn);
	        }
	        finally {
	            close(pstmt);
	        }

	        return result;
    	}
        catch (SQLException e) {
            throw new PersistenceException("Error restoring builds from database", e);
        }
    }

    /**
     * Adds the change sets, with their changes and properties, to the builds of the result.
     * 
     * @param result The page of builds to which to add change sets
     * @param conn A database connection
     * @throws SQLException If there is a problem communicating in the database
     */
    private void addChangeSets(PageQueryResult result, Connection conn) throws SQLException {
    	
        List builds;
    	// Three statements are prepared once and re-executed per build and per change set. A page
    	// of B builds holding C change sets in total therefore costs B + 2C queries; for example,
    	// 20 builds with 3 change sets each run 20 + 120 = 140 queries.
    	String sql = getStatement(GET_CHANGE_SETS_BY_BUILD_LIFE);
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            sql = getStatement(GET_CHANGES);
            PreparedStatement pstmt2 = conn.prepareStatement(sql);
    
            sql = getStatement(GET_CHANGE_SET_PROPERTIES);
            PreparedStatement pstmt3 = conn.prepareStatement(sql);
    
            // The nested finally blocks close all three statements even if a query or restore
            // fails midway through the page.
            try {
                builds = result.getPageItems();
                Iterator i = builds.iterator();
                while (i.hasNext()) {
                    Build build = (Build) i.next();
                    pstmt.setLong(1, build.getId());
                    ResultSet rs = pstmt.executeQuery();
                    // restoreChangeSets closes rs before returning, so the same statement can be
                    // executed again for the next build. A build without change set rows receives
                    // an empty list.
                    List changeSets = restoreChangeSets(rs);
                    build.setChangeSets(changeSets);
        
                    // add changes to change sets
                    Iterator j = changeSets.iterator();
                    while (j.hasNext()) {
                        ChangeSet changeSet = (ChangeSet) j.next();
                        // The change set's database id is the only parameter of both the changes
                        // and the properties statements.
                        pstmt2.setLong(1, changeSet.getDbId());
                        ResultSet rs2 = pstmt2.executeQuery();
                        List changes = restoreChanges(rs2);
                        changeSet.setChanges(changes);
            
                        pstmt3.setLong(1, changeSet.getDbId());
                        ResultSet rs3 = pstmt3.executeQuery();
                        Properties props = restoreChangeSetProperties(rs3);
                        changeSet.setProperties(props);
                    }
                }
            }
            finally {
                close(pstmt2);
                close(pstmt3);
            }
        }
        finally {
            close(pstmt);
        }
    }
    
    /**
     * Adds the changes and properties to the change sets of the result.
     * 
     * @param result The page of change sets to which to add changes
     * @param conn A database connection
     * @throws SQLException If there is a problem communicating in the database
     */
    private void addChanges(PageQueryResult result, Connection conn) throws SQLException {
        // Two statements serve every change set on the page, giving two queries per change set.
        // The variable rs can be reassigned because each restore call has already closed the
        // previous result set.
        String sql = getStatement(GET_CHANGES);
        PreparedStatement pstmt = conn.prepareStatement(sql);

        sql = getStatement(GET_CHANGE_SET_PROPERTIES);
        PreparedStatement pstmt2 = conn.prepareStatement(sql);

        try {
            List changeSets = result.getPageItems();
            Iterator i = changeSets.iterator();
            while (i.hasNext()) {
                ChangeSet changeSet = (ChangeSet) i.next();
                
                // get the changes
                pstmt.setLong(1, changeSet.getDbId());
                ResultSet rs = pstmt.executeQuery();
                List changes = restoreChanges(rs);
                changeSet.setChanges(changes);
                
                // get the properties
                pstmt2.setLong(1, changeSet.getDbId());
                rs = pstmt2.executeQuery();
                Properties props = restoreChangeSetProperties(rs);
                changeSet.setProperties(props);
            }
        }
        finally {
            close(pstmt);
            close(pstmt2);
        }
    }
    
    /**
     * Walks every row so that buildCount ends as the total number of matches, but builds a Build
     * only for rows whose zero-based index lies in the page. For example, with 57 rows and a page
     * covering indices 20 to 39, twenty builds are restored and the result reports 57.
     */
    private PageQueryResult restoreBuilds(ResultSet rs, Page page) throws SQLException {
    	try {
            int buildCount = 0;
            List builds = new ArrayList();
            while (rs.next()) {
                buildCount++;
    
                if(page.contains(buildCount-1)) {
                    // restore build, and put in list
                    Long id = rs.getLong("BL_ID");
                    WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(
                    		rs.getString("WC_STATUS"));
                    String project = rs.getString("P_NAME");
                    Long projectId = rs.getLong("P_ID");
                    // getLong returns 0 for SQL NULL, so wasNull turns a missing project into null
                    // instead of id 0. The check must directly follow the getLong it tests.
                    projectId = rs.wasNull() ? null : projectId;
                    String workflow = rs.getString("W_NAME");
                    Long workflowId = rs.getLong("W_ID");
                    workflowId = rs.wasNull() ? null : workflowId;
                    String stamp = rs.getString("BL_STAMP");
        
                    Build build = new Build(id, status, project, projectId, workflow, workflowId, stamp);
                    builds.add(build);
                }
            }
    
            return new PageQueryResult(buildCount, page, builds);
    	}
    	finally {
            // The result set is closed here even on failure, so callers must not read it
            // afterwards.
            close(rs, null);
    	}
    }
    
    /**
     * Each row carries one change set and one of its builds, so a change set in three builds spans
     * three rows. Rows of one change set must be adjacent, or it is counted and restored once per
     * run of rows.
     */
    private PageQueryResult restoreChangeSetsWithBuilds(ResultSet rs, Page page) throws SQLException {
    	try {
            int changeSetCount = 0;
            ChangeSet changeSet = null;
            
    		List changeSets = new ArrayList();
            // -1 differs from the first row's id unless that id is itself -1, so the first row
            // opens a change set.
            long lastDbId = -1;
            boolean includeRow = true;

            while (rs.next()) {
    			// The id is compared with the previous row's id before paging, so the count
    			// advances once per change set, not once per row.
    			long dbId = rs.getLong("RCS_ID");
    			
    			// add new change set if new id is found (and within page bounds)
    			if (dbId != lastDbId) {
                    changeSetCount++;
                    
                    // Paging counts distinct change sets. includeRow keeps its value for the
                    // following rows of the same change set, so their builds follow the same
                    // decision. For example, a page of indices 0 to 9 stops attaching builds once
                    // the eleventh id appears.
                    includeRow = page.contains(changeSetCount - 1);
                    if (includeRow) {
        				String id = rs.getString("RCS_CHANGE_ID");
        				String comment = rs.getString("RCS_CHANGE_COMMENT");
        				Date date = rs.getTimestamp("RCS_CHANGE_DATE");
        				// getLong yields 0 for NULL; wasNull restores a missing repository as null
        				// rather than id 0.
        				Long repoId = rs.getLong("RCS_REPO_ID");
        		        if (rs.wasNull()) {
        		        	repoId = null;
        		        }
        				String user = rs.getString("RU_NAME");
        				String module = rs.getString("RCS_MODULE");
        				String branch = rs.getString("RCS_BRANCH");
        				changeSet = new ChangeSet(dbId, id, comment, user, date, repoId, 
        				    module, branch);
        				changeSets.add(changeSet);
                    }
    			}
    		
    			// add build to change set
    			if (includeRow) {
                    // build info
        			Long id = rs.getLong("BL_ID");
        			WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(
        					rs.getString("WC_STATUS"));
        			String project = rs.getString("P_NAME");
        			Long projectId = rs.getLong("P_ID");
        			projectId = rs.wasNull() ? null : projectId;
        			String workflow = rs.getString("W_NAME");
        			Long workflowId = rs.getLong("W_ID");
        			workflowId = rs.wasNull() ? null : workflowId;
        			String stamp = rs.getString("BL_STAMP");
        			
        			Build build = new Build(id, status, project, projectId, workflow, workflowId, stamp);
        			// Attaches the build to the change set opened most recently, which is this
        			// row's change set when rows are grouped by id.
        			changeSet.addBuild(build);
                }
    			lastDbId = dbId;
            }
    		
            // changeSetCount is the number of distinct ids across all rows and serves as the total
            // for paging.
            return new PageQueryResult(changeSetCount, page, changeSets);
    	}
    	finally {
    	    close(rs, null);
    	}
    }
    
    /**
     * Restores every row as a change set, with no paging and no builds; addChangeSets fills in
     * changes and properties afterwards.
     */
    private List restoreChangeSets(ResultSet rs)  throws SQLException {
    	List changeSets;
    	
    	try {
			changeSets = new ArrayList();
			while (rs.next()) {
				Long dbId = rs.getLong("RCS_ID");
				String id = rs.getString("RCS_CHANGE_ID");
				String comment = rs.getString("RCS_CHANGE_COMMENT");
				Date date = rs.getTimestamp("RCS_CHANGE_DATE");
				String user = rs.getString("RU_NAME");
				Long repoId = rs.getLong("RCS_REPO_ID");
		        if (rs.wasNull()) {
		        	repoId = null;
		        }
				String module = rs.getString("RCS_MODULE");
				String branch = rs.getString("RCS_BRANCH");
				
				ChangeSet changeSet = new ChangeSet(dbId, id, comment, user, date, repoId, 
				    module, branch);
				changeSets.add(changeSet);
			}
    	}
    	finally {
            close(rs, null);
    	}
		
		return changeSets;
    }
    
    /**
     * Each row becomes one Change built from its path, type and revision columns, kept in row
     * order; no rows yields an empty list.
     */
    private List restoreChanges(ResultSet rs) throws SQLException {
    	List changes;
    	
    	try {
			changes = new ArrayList();
			while (rs.next()) {
				String path = rs.getString("RC_CHANGE_PATH");
				String type = rs.getString("RC_CHANGE_TYPE");
				String revisionNumber = rs.getString("RC_REVISION_NUMBER");
				
				Change change = new Change(path, type, revisionNumber);
				changes.add(change);
			}
    	}
    	finally {
            close(rs, null);
    	}
		
		return changes;
    }
    
    /**
     * Builds a Properties object from name and value rows, with an empty result when there are no
     * rows.
     */
    private Properties restoreChangeSetProperties(ResultSet rs) throws SQLException {
    	Properties props = new Properties();
    	
    	try {
			while (rs.next()) {
				String propName = rs.getString("PROP_NAME");
				String propValue = rs.getString("VALUE");
				if (propValue == null) {
					// property was a Clob, read it in as a string
					propValue = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
				}
				// setProperty replaces any earlier value under the same name, so a repeated
				// PROP_NAME keeps the value of its last row.
				props.setProperty(propName, propValue);
			}
    	}
    	finally {
            close(rs, null);
    	}
    	
    	return props;
    }
}
