/*
 * Loads the workflows linked to the DAO's user and gives each a project carrying a slash-separated
 * folder path. getWorkflows runs one named statement bound to the user's id and turns every row
 * into an OriginatingWorkflow with a Project. For each row, getFolderPath walks the folder tree up
 * to the root with a second named statement. The number of queries is therefore one plus, for each
 * workflow, the depth of its folder.
 */
package com.torrotix.anthill3.integration.monitor;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MonitorDaoSql 
extends DaoSql {
    
    private static final String GET_WORKFLOWS_BY_USER = "GET_WORKFLOWS_BY_USER";
    private static final String GET_FOLDER_NAME = "GET_FOLDER_NAME";
    
    public OriginatingWorkflow[] getWorkflows() 
    throws PersistenceException {
        // The SQL text is looked up by key rather than written inline, so the column names read
        // below must match the statement behind this key.
        String sql = getStatement(GET_WORKFLOWS_BY_USER);
        try {
            Connection conn = getConnection();
            
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                pstmt.setLong(1, user.getId());
                
                ResultSet rs = pstmt.executeQuery();
                // The rows are fully converted before the finally block closes the statement.
                return restoreWorkflows(rs);
            }
            finally {
                try { pstmt.close(); }
                catch (Throwable ignore) {}
            }
        }
        catch (SQLException e) {
            // Any SQLException from either query becomes a PersistenceException that carries the
            // original as cause.
            throw new PersistenceException("Error restoring build from database: " + e.getMessage(), e);
        }
    }
    
    private OriginatingWorkflow[]  restoreWorkflows(ResultSet rs)
    throws SQLException {
        List workflows = new ArrayList();
        
        while (rs.next()) {
            String workflowName = rs.getString("W_NAME");
            long workflowId = rs.getLong("W_ID");
            
            String projectName = rs.getString("P_NAME");
            long projectId = rs.getLong("P_ID");
            
            // A folder id of 0 is the root marker, so getFolderPath returns an empty string for it
            // without querying.
            long folderId = rs.getLong("F_ID");
            
            // Runs further queries per row while the outer result set is still open.
            String projectPath = getFolderPath(folderId);
                    
            Project project = new Project(projectId, projectName, projectPath);
            OriginatingWorkflow workflow = new OriginatingWorkflow(workflowId, workflowName, project);
            
            workflows.add(workflow);
        }
        
        return (OriginatingWorkflow[]) workflows.toArray(new OriginatingWorkflow[workflows.size()]);
    }
    
    private String getFolderPath(long folderId) 
    throws SQLException {
        List components = new ArrayList();
        
        String sql = getStatement(GET_FOLDER_NAME);
        Connection conn = getConnection();
        // One prepared statement is rebound and reused for every level of the walk.
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            // walk up the folder parents until the root (id 0) is reached
            while (folderId != 0) {
                pstmt.setLong(1, folderId);
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        String name = rs.getString("F_NAME");
                        components.add(name);
                        
                        // Moving to the parent id, with 0 ending the loop; for example folder 7
                        // "b" with parent 3 "a", whose parent is 0, collects [b, a].
                        folderId = rs.getLong("F_PID");
                    }
                    else {
                        // A missing folder row ends the walk, and the path keeps whatever names
                        // were found so far.
                        folderId = 0;
                    }
                }
                finally {
                    try { rs.close(); }
                    catch (Throwable ignore) {}
                }
            }
        }
        finally {
            try { pstmt.close(); }
            catch (Throwable ignore) {}
        }
        
        // Names were gathered leaf first, so [b, a] becomes [a, b].
        Collections.reverse(components);
        
        StringBuilder result = new StringBuilder();
        
        Iterator iter = components.iterator();
        synchronized (result) {
            if (iter.hasNext()) {
                // The first name has no leading slash, and each later one is prefixed by '/', so
                // [a, b] gives "a/b" and an empty list gives "".
                result.append(iter.next().toString());
            }
            while (iter.hasNext()) {
                result.append('/');
                result.append(iter.next());
            }
            
            return result.toString();
        }
    }
}
