/*
 * Loads SystemFunction objects and blocks deletion of protected ones. restore(Long) runs the
 * RESTORE statement with the given id and the inherited user's id, then hands the result set to
 * restore(ResultSet). That method reads one row by column position and injects the name and
 * deleteable values through class metadata. delete passes only deleteable functions on to the
 * inherited delete.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * SystemFunctionDaoSql
 * Data access for SystemFunction objects.
 */
public class SystemFunctionDaoSql extends DaoSql<SystemFunction> {

    /**
     * @throws PersistenceException
     */
    @Override
    public SystemFunction restore(Long id)
    throws PersistenceException {
        SystemFunction result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null id skips the query and returns null.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id.longValue());
                // The second parameter is the id of the inherited user field, not of the function.
                stmt.setLong(2, user.getId());
                
                rs = stmt.executeQuery();
                
                // Only the first row is read; any further rows are left unread before the close.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
       }
        
        return result;
    }
    
    /**
     * Returns the next System Function in the result set.
     * @param rs the result set ready to be read
     * @return the next SystemFunction or null if there are no more
     */
    @Override
    public SystemFunction restore(ResultSet rs) throws PersistenceException {
        SystemFunction result = null;

        int col = 0;
        try {
            // Columns are read by position in the order id, name, deleteable, so the query must
            // return them in that order.
            if (rs.next()) {
                col++;
                long id = rs.getLong(col);
                col++;
                String name = rs.getString(col);
                col++;
                int canDelete = rs.getInt(col);
                
                ClassMetaData md = ClassMetaData.get(SystemFunction.class);
                FieldMetaData fmd = null;
                
                result = new SystemFunction(false);
                
                result.setId(id);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("deleteable");
                // Only a stored value of exactly 1 marks the function deleteable; for example, 0
                // or 2 both give false.
                fmd.injectValue(result, canDelete == 1);
                
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring System Function " +
                "from database", e);
        }

        return result;
    }
    
    @Override
    public void delete(SystemFunction target) 
    throws PersistenceException {
        SystemFunction element = target;
        // A function that is not deleteable raises PersistenceException before any database call
        // is made.
        if (element.isDeleteable()) {
            super.delete(target);
        }
        else {
            throw new PersistenceException("System Function cannot be deleted");
        }
    }
}
