/*
 * Stores and loads Pickle records (an id and one string value) through SQL statements looked up by
 * key with getStatement, and rewrites stored values in place through updatable result sets.
 * Insert, restore, restoreAll and delete are plain single-statement operations, while the generic
 * update always fails. Both doPessimisticUpdate methods read the current value, compute a new one
 * and write it back into the same result-set row. One of them takes the new value from a
 * PickleUpdater. The other increments the trailing number of named workflow or project properties,
 * using incrementValue and quoteReplacement.
 */
package com.torrotix.anthill3.domain.pickle;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PickleDaoSql
    extends DaoSql {

    // Attributes --------------------------------------------------------------
    private static final Logger log = Logger.getLogger(PickleDaoSql.class.getName());

    /**
     * Statement key for the query whose first column is the value rewritten by the Pickle variant
     * of doPessimisticUpdate.
     */
    private static final String RESTORE_FOR_UPDATE = "RESTORE_FOR_UPDATE";

    /**
     * Orders map entries by the natural order of their keys, so keys must be mutually Comparable;
     * a null key gives a NullPointerException. Sorting with it gives a repeatable processing order
     * that does not depend on HashMap iteration.
     */
    private static class MapEntryKeyComparator implements Comparator, Serializable {
        public int compare(Object o1, Object o2) {
            Map.Entry me1 = (Map.Entry)o1;
            Map.Entry me2 = (Map.Entry)o2;
            Comparable key1 = (Comparable)me1.getKey();
            Comparable key2 = (Comparable)me2.getKey();
            return key1.compareTo(key2);
        }        
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(Persistent)
     */
    @Override
    public void insert(Persistent target)
        throws PersistenceException {
        long id = target.getId();

        // The cast sits outside the try, so a non-Pickle target throws ClassCastException
        // unwrapped rather than a PersistenceException.
        Pickle pickle = (Pickle) target;

        PreparedStatement stmt = null;
        try {
            String sql = getStatement("INSERT");
            log.debug("insert: " + sql);
            stmt = getConnection().prepareStatement(sql);
            // Parameter 1 is the id and parameter 2 the value; the INSERT statement must bind them
            // in that order.
            stmt.setLong(1, id);
            stmt.setString(2, pickle.getValue());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(Persistent target)
        throws PersistenceException {
        // Always throws, so a stored value can only change through doPessimisticUpdate.
        throw new PersistenceException("Update not supported on Pickle -- use the pessimistic update method");
    }

    @Override
    public Persistent restore(Long id)
        throws PersistenceException {
        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id returns null without touching the database.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id.longValue());
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    @Override
    public Persistent restore(ResultSet rs)
        throws PersistenceException {
        Pickle result = null;

        try {
            // Consumes at most one row per call and returns null once the cursor is exhausted,
            // which is how restoreAll knows to stop; column 1 must be the id and column 2 the
            // value.
            if (rs.next()) {
                int col = 0;

                long id = rs.getLong(++col);
                String value = rs.getString(++col);

                result = new Pickle(false, value);
                result.setId(id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    @Override
    public void delete(Persistent target)
        throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();
            // Zero affected rows counts as failure; this PersistenceException is not a
            // SQLException, so it skips the catch below and propagates as is.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public Persistent[] restoreAll()
        throws PersistenceException {
        Persistent[] result = null;
        List<Persistent> resultList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();
            Persistent target = null;
            // Each call advances the shared cursor by one row.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring object from database",
                    e);
        }
        finally {
            close(rs, stmt);
        }

        // An empty table yields a zero-length array, not null.
        result = new Persistent[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Reads column 1 of the row matching the version's id, passes it to the updater, writes the
     * returned string back through updateRow and returns it. The not-found PersistenceException is
     * thrown inside the try, so the generic catch rewraps it as an unknown error.
     */
    public String doPessimisticUpdate(Pickle version, PickleUpdater manager)
        throws PersistenceException {
        String result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(RESTORE_FOR_UPDATE);
            stmt = getConnection().prepareStatement(sql,
                    java.sql.ResultSet.TYPE_FORWARD_ONLY,
                    java.sql.ResultSet.CONCUR_UPDATABLE);

            stmt.setLong(1, version.getId());
            rs = stmt.executeQuery();
            if (rs.next()) {
                String currentVersion = rs.getString(1);
                log.debug("doPessimisticUpdate() currentVersion: " + currentVersion);
                result = manager.calcUpdatedValue(currentVersion);
                log.debug("doPessimisticUpdate() result: " + result);
                rs.updateString(1, result);
                rs.updateRow();
            }
            else {
                throw new PersistenceException("Did not find version: " + version);
            }
            // The finally block closes only the statement, so the result set is closed here on the
            // success path.
            rs.close();
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring Versions", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Version", e);
        }
        finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception ignore) {}
            }
        }

        return result;
    }

    /**
     * Matches the last run of digits plus any trailing non-digits up to the end, e.g. "1.2.9-beta"
     * gives group 1 "9" and group 2 "-beta"; \D* before \z forces the digits to be the final run.
     */
    private static final Pattern lastDigitsPtrn = Pattern.compile("(\\d+)(\\D*)\\z");
    private static final String RESTORE_WORKFLOW_PROP_FOR_UPDATE = "RESTORE_WORKFLOW_PROP_FOR_UPDATE";
    private static final String RESTORE_PROJECT_PROP_FOR_UPDATE = "RESTORE_PROJECT_PROP_FOR_UPDATE";

    /**
     * Maps each property name to an Integer increment and returns a map from each name to its new
     * value. Properties are handled in sorted name order, and each is looked up as a workflow
     * property first, then as a project property. The call fails if neither exists or if the value
     * holds no digits.
     */
    public HashMap doPessimisticUpdate(WorkflowCase wcase, HashMap params)
        throws PersistenceException {
        HashMap result = new HashMap();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String workflowPropSql = getStatement(RESTORE_WORKFLOW_PROP_FOR_UPDATE);
        String projectPropSql = getStatement(RESTORE_PROJECT_PROP_FOR_UPDATE);
        try {
            Map.Entry[] entries = new Map.Entry[params.size()];
            params.entrySet().toArray(entries);
            Arrays.sort(entries, new MapEntryKeyComparator());

            for (int ii = 0; ii < entries.length; ++ii) {
                Map.Entry param = entries[ii];
                String propName = (String) param.getKey();
                // A non-Integer value throws ClassCastException, which the generic catch wraps as
                // an unknown error.
                int incrBy = ((Integer) param.getValue()).intValue();
                String propValue = null;

                // workflow properties take precedence over
                // project properties, with the same name
                if (propValue == null) {
                    // Releases the statement from the previous lookup before the variable is
                    // reassigned.
                    close(stmt);
                    stmt = getConnection().prepareStatement(workflowPropSql,
                            java.sql.ResultSet.TYPE_FORWARD_ONLY,
                            java.sql.ResultSet.CONCUR_UPDATABLE);
                    stmt.setLong(1, wcase.getWorkflow().getId());
                    stmt.setString(2, propName);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        // A null result means the stored value contains no digit to increment.
                        if (newVersion == null) {
                            throw new PersistenceException("Did not find any numbers within value " + currentVersion + " for " + propName);
                        }
                        rs.updateString(1, newVersion);
                        rs.updateRow();
                        propValue = newVersion;
                    }
                    rs.close();
                }
                // Reached with a null value only when no workflow property row matched the name.
                if (propValue == null) {
                    close(stmt);
                    stmt = getConnection().prepareStatement(projectPropSql,
                            java.sql.ResultSet.TYPE_FORWARD_ONLY,
                            java.sql.ResultSet.CONCUR_UPDATABLE);
                    stmt.setLong(1, wcase.getProject().getId());
                    stmt.setString(2, propName);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        if (newVersion == null) {
                            throw new PersistenceException("Did not find any numbers within value " + currentVersion + " for " + propName);
                        }
                        rs.updateString(1, newVersion);
                        rs.updateRow();
                        propValue = newVersion;
                    }
                    rs.close();
                }
                if (propValue == null) {
                    throw new PersistenceException("Did not find updatable property " + propName + " (updatable properties are Project and Workflow properties)");
                }
                else {
                    result.put(propName, propValue);
                }
            }
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException("Error restoring Versions", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Version", e);
        }
        finally {
            // Closes only the last result set and statement, because earlier ones were closed
            // before being replaced.
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Replaces the last digit run with its value plus incrBy, zero-padded to at least the old
     * width: "build-007" with 1 gives "build-008", and "v99" with 1 gives "v100". Digit runs
     * beyond int range make parseInt throw NumberFormatException. Formatting uses the default
     * locale's NumberFormat with grouping turned off, so no separators are inserted.
     */
    private String incrementValue(final String currentValue, final int incrBy) {
        Matcher lastDigitsMtch = lastDigitsPtrn.matcher(currentValue);
        StringBuffer newVersion = new StringBuffer();
        if (lastDigitsMtch.find()) {
            // number is guaranteed to contain at least 1 digit
            String digits = lastDigitsMtch.group(1);
            int currentDigits = Integer.parseInt(digits);
            int newDigits = currentDigits + incrBy;
            NumberFormat format = NumberFormat.getInstance();
            format.setMinimumIntegerDigits(digits.length());
            format.setGroupingUsed(false);
            // appendReplacement copies the text before the match and then the replacement;
            // appendTail adds nothing further, since the match ends at the end of the input. The
            // suffix in group 2 may contain backslash or dollar, which appendReplacement treats
            // specially, so the replacement is quoted first.
            lastDigitsMtch.appendReplacement(newVersion, quoteReplacement(format.format(newDigits) + lastDigitsMtch.group(2)));
            lastDigitsMtch.appendTail(newVersion);
            return newVersion.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Escapes backslash and dollar so appendReplacement inserts them literally, e.g. "v$1" becomes
     * "v\$1"; a string with neither is returned unchanged.
     */
    private String quoteReplacement(String s) {
        if ((s.indexOf('\\') == -1) && (s.indexOf('$') == -1))
            return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append('\\');
                sb.append('\\');
            }
            else if (c == '$') {
                sb.append('\\');
                sb.append('$');
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
