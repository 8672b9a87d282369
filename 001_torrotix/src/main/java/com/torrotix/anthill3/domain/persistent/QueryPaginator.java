package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.util.sql.NonMovingResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Dynamically paginate through a query result.
 * 
 */
public class QueryPaginator {
    private static final Logger log = Logger.getLogger(QueryPaginator.class);
    
    /**
     * Upper bound on the JDBC fetch size hint only; the number of rows returned is still set by
     * maxRecords.
     */
    protected static final int MAX_FETCH_SIZE = 1000;
    
    /**
     * Types of database we understand.  SQL Server versions before 2012 have no
     * OFFSET/FETCH support, so SQLSERVER_2008 pages by numbering the rows with
     * ROW_NUMBER() and selecting a range.
     */
    enum DBTYPE {
        DERBY,
        MYSQL,
        ORACLE,
        POSTGRES,
        SQLSERVER,
        SQLSERVER_2008;

        /**
         * Convert a parameter value into a DBTYPE.
         */
        public static DBTYPE getType(String s) {
            // Locale.US keeps the upper-casing independent of the default locale. An unknown name
            // throws IllegalArgumentException, and a null string throws NullPointerException.
            return DBTYPE.valueOf(s.toUpperCase(Locale.US));
        }
    }

    private final Connection connection;
    
    private int startRecord = 0;
    private int maxRecords = 100;
    
    /**
     * Create paginator against an existing open connection.
     * @param connection  connection to full database
     */
    public QueryPaginator(Connection connection) {
        this.connection = connection;
    }

    /**
     * Return connection used by the paginator.
     * @return connection
     */
    public Connection getConnection() {
        return connection;
    }
    
    /**
     * The first record to fetch.  This can be set anywhere from 0 to Integer.MAX.
     * 
     * @return start record
     */
    public int getStartRecord() {
        return startRecord;
    }

    /**
     * Sets the first record.  If this object is used to page through a large resultset
     * the calling app is responsible for updating the start record to be outside
     * of the previous starting number plus maxRecords.  In your own loop to cycle through
     * all the data add the maxRecords to the startRecord after each call.
     * 
     * @param startRecord first record (0-indexed)
     */
    public void setStartRecord(int startRecord) {
        this.startRecord = startRecord;
    }

    /**
     * Get the maximum records to return.
     * @return max records
     */
    public int getMaxRecords() {
        return maxRecords;
    }

    /**
     * Set the maximum records to return.  This can be any value from 1-Integer.MAX_VALUE.
     * Internally the fetch size is capped at 1000.
     * @param maxRecords maximum records to return
     */
    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }
    
    /**
     * Determine current DBType from system properties.
     * @return database type
     * @throws SQLException  SQL error.
     */
    private DBTYPE getCurrentDBType() throws SQLException {
        // Read on every call; the install.db.type property must name a DBTYPE constant, in any
        // letter case.
        String dbType = System.getProperty("install.db.type");
        DBTYPE type = DBTYPE.getType(dbType);
        if (type == DBTYPE.SQLSERVER) {
            // Major version 11 is SQL Server 2012, the first with OFFSET/FETCH; anything older
            // takes the ROW_NUMBER() path.
            int major = getConnection().getMetaData().getDatabaseMajorVersion();
            boolean is2008 =  major < 11;
            // 2008 doesn't support the more elegant methods of offset
            if (is2008) {
                type = DBTYPE.SQLSERVER_2008;
            }
        }
        return type;
    }

    /**
     * Manipulate the source SQL command to add offset and limit clauses.  This will bomb
     * if the order by is missing, so just make sure all your queries have an order by
     * clause - good practice for returning stable results sets anyway!
     * @param type database type
     * @param sql SQL
     * @param startRecord starting record (zero based)
     * @param maxRows max rows
     * @return updated SQL statement
     */
    String addOffsetLimit(DBTYPE type, String sql, int startRecord, int maxRows) {
        // For very large first pages the query is left unchanged.
        if (maxRows >  100000 && startRecord == 0) {
            // This returns before validation, so here a null type or blank sql is not rejected and
            // no probe row is added.
            return sql;
        }
        
        Validate.notNull(type);
        Validate.notBlank(sql);
        Validate.isTrue(startRecord >= 0, "startRecord must be >= 0 (was %d)", startRecord);
        Validate.isTrue(maxRows > 0, "maxrows must be > 0 (was %d)", maxRows);
        
        // Matches from the first ORDER BY to the end of the statement, ignoring case and across
        // line breaks.
        Pattern pattern = Pattern.compile("(?is)\\bORDER BY\\b.*");
        
        Matcher matcher = pattern.matcher(sql);
        Validate.isTrue(matcher.find(), "query lacks required order-by clause: %s", sql);
        
        // For example, "ORDER BY b.name, b.id" becomes "ORDER BY LIMIT_98843777.name,
        // LIMIT_98843777.id".
        String orderBy = matcher.group();
        
        // The order by is reused outside the original query, so any table qualifiers
        // are replaced with the LIMIT_98843777 alias of the wrapped subquery.
        orderBy = orderBy.replaceAll("[\\w]+\\.","LIMIT_98843777.");
        
        // Fetch one extra row so the caller can tell whether more data follows.
        if (maxRows < Integer.MAX_VALUE) {
            maxRows++;
        }
        
        String resultSql;
        // Template for row-numbered paging. The original query becomes the LIMIT_98843777
        // subquery, rows are numbered from 1 in its order, and the outer WHERE keeps one range of
        // numbers.
        String noOffsetSqlFmt = "";
        noOffsetSqlFmt += "SELECT * FROM ( ";
        noOffsetSqlFmt += " SELECT LIMIT_98843777.*, ROW_NUMBER() OVER ( ";
        // must use full order by for tie breakers
        noOffsetSqlFmt += " %s ";
        noOffsetSqlFmt += " ) ROWNUM_98843777 ";
        noOffsetSqlFmt += " FROM ( %n %s %n ) LIMIT_98843777 ";
        noOffsetSqlFmt += " ) OUTER_LIMIT_98843777 ";
        noOffsetSqlFmt += " WHERE ROWNUM_98843777 BETWEEN %d AND %d";
        
        switch (type) {
        case DERBY:
        case SQLSERVER:
            // Example: startRecord 200 and maxRows 50 give OFFSET 200 ROWS FETCH NEXT 51 ROWS
            // ONLY; the 51st row is the probe.
            resultSql = sql + " OFFSET " + startRecord + " ROWS FETCH NEXT " + maxRows + " ROWS ONLY";
            break;
        case MYSQL:
        case POSTGRES:
            // The same window is written as LIMIT 51 OFFSET 200.
            resultSql = sql + " LIMIT " + maxRows + " OFFSET " + startRecord;
            break;
        case SQLSERVER_2008:
            // 2008 does not have offset, so the rows are numbered and a range is selected.
            // TOP 100 PERCENT lets the inner query keep its order by clause.
            resultSql = String.format(noOffsetSqlFmt, orderBy, sql.replaceFirst("(?i)SELECT\\b", "SELECT TOP 100 PERCENT "), (long) startRecord+1, (long) startRecord+maxRows);
            break;
        case ORACLE:
            // Same numbering as above, but the query is wrapped as it stands.
            resultSql = String.format(noOffsetSqlFmt, orderBy, sql, (long) startRecord+1, (long) startRecord+maxRows);
            break;
        default:
            throw new IllegalStateException("Unknown database type " + type);
        }
        return resultSql;
    }
    
    /**
     * Runs query and returns results from that query wrapped in offset/limit assuming the SQL
     * snippet has a valid order by clause.
     * 
     * @param sql SQL with an order by clause
     * @param params query parameters
     * @param reader restores objects from the result set
     * @param <Q> result type
     * @return query result
     * @throws PersistenceException error
     */
    public <Q> QueryResult<Q> restoreQueryResult(
            String sql,
            List<Object> params,
            ResultSetReader<Q> reader) throws PersistenceException {
        // Both bounds are checked before any SQL is built; addOffsetLimit checks the same rules
        // again.
        Validate.isTrue(startRecord >= 0, "start record musb be >=0");
        Validate.isTrue(maxRecords > 0, "max records must be >0");
        // One extra slot for the probe row; for example, maxRecords 5000 gives a fetch size of
        // 1001.
        int fetchSize = Math.min(maxRecords, MAX_FETCH_SIZE) + 1;
        QueryResult<Q> result = new QueryResult<Q>(); 
        
        // We dont really know if this is the last page of data anymore if we got maxRecords
        result.setTotalRecords(-1);
        
        List<Q> resultList = new ArrayList<Q>(fetchSize); 
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
            // addOffsetLimit adds the probe row itself, so maxRecords is passed here unadjusted.
            sql = addOffsetLimit(getCurrentDBType(), sql, startRecord, maxRecords);
            
            stmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Parameters bind in list order to the ? markers. The paging values are written into
            // the SQL as text, so the marker positions still match.
            setParameters(stmt, params);
            
            stmt.setFetchSize(fetchSize);
            rs = stmt.executeQuery();

            // The cursor is advanced through rs by this loop; the reader receives the wrapper
            // instead.
            ResultSet nonMovingRs = new NonMovingResultSet(rs);
            
            // Stops at maxRecords, so the probe row is never restored.
            while (resultList.size() < maxRecords && rs.next()) {
                Q item = reader.restore(nonMovingRs);
                resultList.add(item);
            }
            
            // If we do not have the next set of data (i.e. the last 'probe' call retrieves nothing) then 
            // we've found the 'end' of the data for the current startRecord and maxRecord window.
            
            // Now if we have the totalRecords count then it is the startRecord + number we just pulled
            if (!rs.next() && !resultList.isEmpty()) {
                // The total is known only when this page reached the end: startRecord 200 with 37
                // rows read gives 237. An empty page, or a page followed by more rows, leaves -1.
                result.setTotalRecords(startRecord + resultList.size()); 
            }

            result.setResults(resultList);
            
        } catch (SQLException e) {
            // SQL failures surface as PersistenceException with the original as its cause; the
            // finally block still closes the resources.
            PersistenceException ex = new PersistenceException("Error restoring objects : " + e.getMessage(), e);
            throw ex; // NOSONAR
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    protected void setParameters(PreparedStatement stmt, List<Object>params) throws SQLException {
        // JDBC parameter indexes start at 1, so col is incremented before each bind.
        int col = 0;
        for (Object paramValue : params) {
            col++;

            // Tests run in order and the first match wins; Handle and Persistent both bind their
            // id as a long.
            if (paramValue instanceof Handle) {
                stmt.setLong(col, ((Handle) paramValue).getId());
            }
            else if (paramValue instanceof Persistent) {
                stmt.setLong(col, ((Persistent) paramValue).getId());
            }
            else if (paramValue instanceof Number) {
                // Only Long, Double, Float, Integer and Short are accepted; other Number types
                // such as BigDecimal or Byte are rejected.
                Number num = (Number) paramValue;
                if (paramValue instanceof Long) {
                    stmt.setLong(col, num.longValue());
                }
                else if (paramValue instanceof Double) {
                    stmt.setDouble(col, num.doubleValue());
                }
                else if (paramValue instanceof Float) {
                    stmt.setFloat(col, num.floatValue());
                }
                else if (paramValue instanceof Integer) {
                    stmt.setInt(col, num.intValue());
                }
                else if (paramValue instanceof Short) {
                    stmt.setShort(col, num.shortValue());
                }
                else {
                    throw new IllegalArgumentException("Unknown object of type " + paramValue.getClass());
                }
            }
            else if (paramValue instanceof String) {
                stmt.setString(col, (String)paramValue);
            }
            else if (paramValue instanceof Timestamp) {
                stmt.setTimestamp(col, (Timestamp) paramValue);
            }
            else if (Class.class.isInstance(paramValue)) {
                // Convert classes to strings so they can be compared.
                stmt.setString(col, ((Class) paramValue).getName());
            }
            else if (Enum.class.isInstance(paramValue)) {
                // Enums are converted to their name string for comparison.
                stmt.setString(col, ((Enum<?>) paramValue).name());
            }
            else if (paramValue == null) {
                // Reached only for null, because every instanceof test above is false for null; a
                // SQL NULL cannot be bound through this method.
                throw new IllegalArgumentException("Can not use null parameter ");
            }
            else {
                throw new IllegalArgumentException("Unknown object of type " + paramValue.getClass());
            }
        }
    }
    
    protected void close(ResultSet rs, PreparedStatement stmt) {
        // Always close what you open.
        
        if (rs != null) {
            // The result set is closed before its statement. A failure on either is logged, not
            // thrown, so it cannot replace an exception already leaving restoreQueryResult.
            try {
                rs.close();
            } catch (Exception e) {
                log.warn("Unable to close result set: " + e.getMessage(), e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                log.warn("Unable to close stmt: " + e.getMessage(), e);
            }
        }
    }
}
