/*
 * Finds the names of the repositories that use one source viewer, by running a named query bound
 * with the viewer's id; storing the viewers themselves is left to the inherited DaoSql.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scripted source viewers, each stored whole as XML by the plain DaoSql.
 */
public class ScriptedSourceViewerDaoSql extends DaoSql<ScriptedSourceViewer> {

    /**
     * @return the names of the repositories that use the source viewer
     */
    public String[] getRepoNamesUsingSourceViewer(Handle sourceViewerHandle) throws PersistenceException {
        List<String> result = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The named statement takes the viewer's id as its only parameter and must return a
            // NAME column.
            stmt = getConnection().prepareStatement(getStatement("GET_REPO_NAMES_USING_SOURCE_VIEWER"));
            stmt.setLong(1, sourceViewerHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("NAME"));
            }
        }
        catch (SQLException e) {
            // The finally block still closes the result set and statement when this is thrown.
            throw new PersistenceException("Error restoring repository names from database", e);
        }
        finally {
            close(rs, stmt);
        }
        // With no matching rows this is an empty array, not null.
        return result.toArray(new String[result.size()]);
    }
}
