/*
 * Each of the ten cursor-moving methods throws SQLException whatever its arguments, and close is
 * empty, while every other ResultSet method passes its arguments to the wrapped set and returns
 * its result unchanged. The wrapper keeps no state beyond that one reference, so getters,
 * warnings, fetch settings and row changes made through it act on the same set the owner keeps
 * using. The owner must therefore place the cursor before handing the wrapper out, and close the
 * real set itself once the reader is done.
 */
package com.torrotix.commons.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A view of a result set that reads the current row but can not move the cursor (next, previous,
 * first, last, absolute, relative, beforeFirst, afterLast, moveToInsertRow, moveToCurrentRow
 * throw SQLException) nor close it (close does nothing). Handed to code that should read only the
 * row its caller positioned the cursor on.
 */
public class NonMovingResultSet implements ResultSet {

    /**
     * The wrapped set stays owned by whoever built the wrapper; this reference is never reassigned
     * or closed here, and several wrappers over the same set would all read its one cursor.
     */
    private final ResultSet rs;

    /**
     * Rejecting null here makes a missing set fail at construction with a NullPointerException
     * naming rs, rather than at the first forwarded call, far from its cause.
     */
    public NonMovingResultSet(ResultSet rs) {
        if (rs == null) {
            throw new NullPointerException("rs");
        }
        this.rs = rs;
    }

    /**
     * Throws for every argument, including one that would not move the cursor: with the cursor on
     * row 3, absolute(3) still throws, and the boolean result is never produced.
     */
    public boolean absolute(int a0)
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: absolute");
    }

    /**
     * Moving past the end or before the start is refused like any other move, so isAfterLast and
     * isBeforeFirst can only change through the owner.
     */
    public void afterLast()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: afterLast");
    }

    public void beforeFirst()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: beforeFirst");
    }

    /**
     * Discards the pending updateX changes on the current row of the wrapped set, whether they
     * were made through this wrapper or by the owner.
     */
    public void cancelRowUpdates()
    throws SQLException {
        rs.cancelRowUpdates();
    }

    /**
     * Clears the wrapped set's own warning chain, so the owner's later getWarnings sees it cleared
     * too.
     */
    public void clearWarnings()
    throws SQLException {
        rs.clearWarnings();
    }

    /**
     * Does nothing: the owner of the wrapped result set closes it.
     */
    public void close() {
        // the owner closes the wrapped result set
    }

    /**
     * Only cursor moves and close are blocked, so this deletes the current row through the wrapped
     * set when that set is updatable.
     */
    public void deleteRow()
    throws SQLException {
        rs.deleteRow();
    }

    /**
     * Maps a column label to the 1-based index that the int overloads take; for example, the label
     * of the second column gives 2. The lookup is done by the wrapped set.
     */
    public int findColumn(String a0)
    throws SQLException {
        return rs.findColumn(a0);
    }

    /**
     * Refused even when the cursor already sits on the first row, where first() would leave it in
     * place.
     */
    public boolean first()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: first");
    }

    public java.sql.Array getArray(String a0)
    throws SQLException {
        return rs.getArray(a0);
    }

    public java.sql.Array getArray(int a0)
    throws SQLException {
        return rs.getArray(a0);
    }

    /**
     * The stream belongs to the wrapped set; under JDBC the next getter on that set, or the owner
     * moving or closing it, may end the stream, so read it fully before any further call.
     */
    public java.io.InputStream getAsciiStream(String a0)
    throws SQLException {
        return rs.getAsciiStream(a0);
    }

    public java.io.InputStream getAsciiStream(int a0)
    throws SQLException {
        return rs.getAsciiStream(a0);
    }

    /**
     * The int scale is passed through unchanged; any rounding is whatever the wrapped driver does
     * with it.
     */
    public java.math.BigDecimal getBigDecimal(String a0, int a1)
    throws SQLException {
        return rs.getBigDecimal(a0, a1);
    }

    public java.math.BigDecimal getBigDecimal(String a0)
    throws SQLException {
        return rs.getBigDecimal(a0);
    }

    public java.math.BigDecimal getBigDecimal(int a0, int a1)
    throws SQLException {
        return rs.getBigDecimal(a0, a1);
    }

    public java.math.BigDecimal getBigDecimal(int a0)
    throws SQLException {
        return rs.getBigDecimal(a0);
    }

    public java.io.InputStream getBinaryStream(String a0)
    throws SQLException {
        return rs.getBinaryStream(a0);
    }

    public java.io.InputStream getBinaryStream(int a0)
    throws SQLException {
        return rs.getBinaryStream(a0);
    }

    public java.sql.Blob getBlob(String a0)
    throws SQLException {
        return rs.getBlob(a0);
    }

    public java.sql.Blob getBlob(int a0)
    throws SQLException {
        return rs.getBlob(a0);
    }

    public boolean getBoolean(String a0)
    throws SQLException {
        return rs.getBoolean(a0);
    }

    public boolean getBoolean(int a0)
    throws SQLException {
        return rs.getBoolean(a0);
    }

    public byte getByte(String a0)
    throws SQLException {
        return rs.getByte(a0);
    }

    public byte getByte(int a0)
    throws SQLException {
        return rs.getByte(a0);
    }

    public byte[] getBytes(String a0)
    throws SQLException {
        return rs.getBytes(a0);
    }

    public byte[] getBytes(int a0)
    throws SQLException {
        return rs.getBytes(a0);
    }

    public java.io.Reader getCharacterStream(String a0)
    throws SQLException {
        return rs.getCharacterStream(a0);
    }

    public java.io.Reader getCharacterStream(int a0)
    throws SQLException {
        return rs.getCharacterStream(a0);
    }

    public java.sql.Clob getClob(String a0)
    throws SQLException {
        return rs.getClob(a0);
    }

    public java.sql.Clob getClob(int a0)
    throws SQLException {
        return rs.getClob(a0);
    }

    public int getConcurrency()
    throws SQLException {
        return rs.getConcurrency();
    }

    public String getCursorName()
    throws SQLException {
        return rs.getCursorName();
    }

    /**
     * The Calendar goes to the wrapped set unchanged, and that set uses it to build the date when
     * the column has no time zone; the same holds for getTime and getTimestamp below.
     */
    public java.sql.Date getDate(String a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getDate(a0, a1);
    }

    public java.sql.Date getDate(String a0)
    throws SQLException {
        return rs.getDate(a0);
    }

    public java.sql.Date getDate(int a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getDate(a0, a1);
    }

    public java.sql.Date getDate(int a0)
    throws SQLException {
        return rs.getDate(a0);
    }

    public double getDouble(String a0)
    throws SQLException {
        return rs.getDouble(a0);
    }

    public double getDouble(int a0)
    throws SQLException {
        return rs.getDouble(a0);
    }

    /**
     * Fetch direction and size are read from the wrapped set, so they reflect whichever setting
     * the owner or this wrapper made last.
     */
    public int getFetchDirection()
    throws SQLException {
        return rs.getFetchDirection();
    }

    public int getFetchSize()
    throws SQLException {
        return rs.getFetchSize();
    }

    public float getFloat(String a0)
    throws SQLException {
        return rs.getFloat(a0);
    }

    public float getFloat(int a0)
    throws SQLException {
        return rs.getFloat(a0);
    }

    public int getHoldability()
    throws SQLException {
        return rs.getHoldability();
    }

    /**
     * For SQL NULL the driver returns 0 here, as JDBC requires for numeric getters; call wasNull
     * to tell it from a real zero.
     */
    public int getInt(String a0)
    throws SQLException {
        return rs.getInt(a0);
    }

    public int getInt(int a0)
    throws SQLException {
        return rs.getInt(a0);
    }

    public long getLong(String a0)
    throws SQLException {
        return rs.getLong(a0);
    }

    public long getLong(int a0)
    throws SQLException {
        return rs.getLong(a0);
    }

    /**
     * The metadata comes from the wrapped set, so the column count and types are those of the
     * owner's query.
     */
    public java.sql.ResultSetMetaData getMetaData()
    throws SQLException {
        return rs.getMetaData();
    }

    public java.io.Reader getNCharacterStream(String a0)
    throws SQLException {
        return rs.getNCharacterStream(a0);
    }

    public java.io.Reader getNCharacterStream(int a0)
    throws SQLException {
        return rs.getNCharacterStream(a0);
    }

    public java.sql.NClob getNClob(String a0)
    throws SQLException {
        return rs.getNClob(a0);
    }

    public java.sql.NClob getNClob(int a0)
    throws SQLException {
        return rs.getNClob(a0);
    }

    public String getNString(String a0)
    throws SQLException {
        return rs.getNString(a0);
    }

    public String getNString(int a0)
    throws SQLException {
        return rs.getNString(a0);
    }

    /**
     * The Class form leaves conversion to the wrapped driver; an unsupported target type makes
     * that driver throw SQLException, which passes out unchanged.
     */
    public <T> T getObject(String a0, Class<T> a1)
    throws SQLException {
        return rs.getObject(a0, a1);
    }

    public Object getObject(String a0, java.util.Map<String, Class<?>> a1)
    throws SQLException {
        return rs.getObject(a0, a1);
    }

    public Object getObject(String a0)
    throws SQLException {
        return rs.getObject(a0);
    }

    public <T> T getObject(int a0, Class<T> a1)
    throws SQLException {
        return rs.getObject(a0, a1);
    }

    public Object getObject(int a0, java.util.Map<String, Class<?>> a1)
    throws SQLException {
        return rs.getObject(a0, a1);
    }

    public Object getObject(int a0)
    throws SQLException {
        return rs.getObject(a0);
    }

    public java.sql.Ref getRef(String a0)
    throws SQLException {
        return rs.getRef(a0);
    }

    public java.sql.Ref getRef(int a0)
    throws SQLException {
        return rs.getRef(a0);
    }

    /**
     * Reports the row the owner chose. No call through this wrapper moves the cursor, so repeated
     * calls give the same number until the owner moves it; under JDBC, 0 means there is no current
     * row.
     */
    public int getRow()
    throws SQLException {
        return rs.getRow();
    }

    public java.sql.RowId getRowId(String a0)
    throws SQLException {
        return rs.getRowId(a0);
    }

    public java.sql.RowId getRowId(int a0)
    throws SQLException {
        return rs.getRowId(a0);
    }

    public java.sql.SQLXML getSQLXML(String a0)
    throws SQLException {
        return rs.getSQLXML(a0);
    }

    public java.sql.SQLXML getSQLXML(int a0)
    throws SQLException {
        return rs.getSQLXML(a0);
    }

    public short getShort(String a0)
    throws SQLException {
        return rs.getShort(a0);
    }

    public short getShort(int a0)
    throws SQLException {
        return rs.getShort(a0);
    }

    /**
     * Forwards to the wrapped set, so the result is the statement that created it, or null where
     * JDBC allows none, and not anything of this class.
     */
    public java.sql.Statement getStatement()
    throws SQLException {
        return rs.getStatement();
    }

    public String getString(String a0)
    throws SQLException {
        return rs.getString(a0);
    }

    public String getString(int a0)
    throws SQLException {
        return rs.getString(a0);
    }

    public java.sql.Time getTime(String a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getTime(a0, a1);
    }

    public java.sql.Time getTime(String a0)
    throws SQLException {
        return rs.getTime(a0);
    }

    public java.sql.Time getTime(int a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getTime(a0, a1);
    }

    public java.sql.Time getTime(int a0)
    throws SQLException {
        return rs.getTime(a0);
    }

    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getTimestamp(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(String a0)
    throws SQLException {
        return rs.getTimestamp(a0);
    }

    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1)
    throws SQLException {
        return rs.getTimestamp(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(int a0)
    throws SQLException {
        return rs.getTimestamp(a0);
    }

    public int getType()
    throws SQLException {
        return rs.getType();
    }

    public java.net.URL getURL(String a0)
    throws SQLException {
        return rs.getURL(a0);
    }

    public java.net.URL getURL(int a0)
    throws SQLException {
        return rs.getURL(a0);
    }

    /**
     * Passed through like the other stream getters, with the same limit that the stream lives only
     * as long as the wrapped set leaves it open.
     */
    public java.io.InputStream getUnicodeStream(String a0)
    throws SQLException {
        return rs.getUnicodeStream(a0);
    }

    public java.io.InputStream getUnicodeStream(int a0)
    throws SQLException {
        return rs.getUnicodeStream(a0);
    }

    /**
     * The chain is the wrapped set's own: it holds warnings from the owner's calls as well as from
     * calls made here, until clearWarnings or the next row read resets it.
     */
    public java.sql.SQLWarning getWarnings()
    throws SQLException {
        return rs.getWarnings();
    }

    /**
     * insertRow needs the cursor on the insert row, and moveToInsertRow throws here, so this
     * succeeds only if the owner moved the wrapped set there before handing it over.
     */
    public void insertRow()
    throws SQLException {
        rs.insertRow();
    }

    public boolean isAfterLast()
    throws SQLException {
        return rs.isAfterLast();
    }

    public boolean isBeforeFirst()
    throws SQLException {
        return rs.isBeforeFirst();
    }

    /**
     * close on this wrapper does nothing, so after wrapper.close() this still reports false until
     * the owner closes the wrapped set.
     */
    public boolean isClosed()
    throws SQLException {
        return rs.isClosed();
    }

    public boolean isFirst()
    throws SQLException {
        return rs.isFirst();
    }

    public boolean isLast()
    throws SQLException {
        return rs.isLast();
    }

    /**
     * Answered by the wrapped set, so the reply concerns the driver's classes;
     * isWrapperFor(NonMovingResultSet.class) gives whatever the driver says for that class.
     */
    public boolean isWrapperFor(Class<?> a0)
    throws SQLException {
        return rs.isWrapperFor(a0);
    }

    /**
     * Refused even when the cursor is already on the last row.
     */
    public boolean last()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: last");
    }

    /**
     * Refused too, although it only returns from the insert row, so a cursor the owner left on the
     * insert row stays there for every call made through this wrapper.
     */
    public void moveToCurrentRow()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: moveToCurrentRow");
    }

    /**
     * Going to the insert row would change which row the getters read, so it is refused with the
     * other moves.
     */
    public void moveToInsertRow()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: moveToInsertRow");
    }

    /**
     * A reader looping with while (rs.next()) gets SQLException on the first call instead of
     * false, so such a loop fails at once rather than seeing zero rows.
     */
    public boolean next()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: next");
    }

    /**
     * Refused like next, whatever the scroll type of the wrapped set.
     */
    public boolean previous()
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: previous");
    }

    /**
     * Reloads the current row from the database; it does not move the cursor, so it is passed on
     * rather than refused. Under JDBC, any pending updateX values on the row are lost.
     */
    public void refreshRow()
    throws SQLException {
        rs.refreshRow();
    }

    /**
     * relative(0) is refused as well, though it would leave the cursor where it is; the method
     * throws before looking at its argument.
     */
    public boolean relative(int a0)
    throws SQLException {
        throw new SQLException("The cursor of this result set can not be moved: relative");
    }

    /**
     * rowDeleted, rowInserted and rowUpdated answer for the row the owner placed the cursor on,
     * including changes made through this wrapper.
     */
    public boolean rowDeleted()
    throws SQLException {
        return rs.rowDeleted();
    }

    public boolean rowInserted()
    throws SQLException {
        return rs.rowInserted();
    }

    public boolean rowUpdated()
    throws SQLException {
        return rs.rowUpdated();
    }

    /**
     * Changes the fetch direction of the wrapped set itself, so the owner's later fetching uses it
     * too; it is only a hint and moves no cursor, which is why it is allowed.
     */
    public void setFetchDirection(int a0)
    throws SQLException {
        rs.setFetchDirection(a0);
    }

    /**
     * The same holds for fetch size: setFetchSize(100) here stays in effect when the owner next
     * calls next on the wrapped set.
     */
    public void setFetchSize(int a0)
    throws SQLException {
        rs.setFetchSize(a0);
    }

    public <T> T unwrap(Class<T> a0)
    throws SQLException {
        return rs.unwrap(a0);
    }

    /**
     * Each updateX writes only into the pending changes of the wrapped set's current row; nothing
     * reaches the database until updateRow or insertRow, and cancelRowUpdates discards the
     * changes.
     */
    public void updateArray(String a0, java.sql.Array a1)
    throws SQLException {
        rs.updateArray(a0, a1);
    }

    public void updateArray(int a0, java.sql.Array a1)
    throws SQLException {
        rs.updateArray(a0, a1);
    }

    /**
     * The int-length, long-length and length-free forms all forward exactly as called, so the
     * driver, not this class, decides which of them it supports.
     */
    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2)
    throws SQLException {
        rs.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateAsciiStream(a0, a1);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2)
    throws SQLException {
        rs.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateAsciiStream(a0, a1);
    }

    public void updateBigDecimal(String a0, java.math.BigDecimal a1)
    throws SQLException {
        rs.updateBigDecimal(a0, a1);
    }

    public void updateBigDecimal(int a0, java.math.BigDecimal a1)
    throws SQLException {
        rs.updateBigDecimal(a0, a1);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2)
    throws SQLException {
        rs.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateBinaryStream(a0, a1);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2)
    throws SQLException {
        rs.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateBinaryStream(a0, a1);
    }

    public void updateBlob(String a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateBlob(a0, a1, a2);
    }

    public void updateBlob(String a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateBlob(a0, a1);
    }

    public void updateBlob(String a0, java.sql.Blob a1)
    throws SQLException {
        rs.updateBlob(a0, a1);
    }

    public void updateBlob(int a0, java.io.InputStream a1, long a2)
    throws SQLException {
        rs.updateBlob(a0, a1, a2);
    }

    public void updateBlob(int a0, java.io.InputStream a1)
    throws SQLException {
        rs.updateBlob(a0, a1);
    }

    public void updateBlob(int a0, java.sql.Blob a1)
    throws SQLException {
        rs.updateBlob(a0, a1);
    }

    public void updateBoolean(String a0, boolean a1)
    throws SQLException {
        rs.updateBoolean(a0, a1);
    }

    public void updateBoolean(int a0, boolean a1)
    throws SQLException {
        rs.updateBoolean(a0, a1);
    }

    public void updateByte(String a0, byte a1)
    throws SQLException {
        rs.updateByte(a0, a1);
    }

    public void updateByte(int a0, byte a1)
    throws SQLException {
        rs.updateByte(a0, a1);
    }

    public void updateBytes(String a0, byte[] a1)
    throws SQLException {
        rs.updateBytes(a0, a1);
    }

    public void updateBytes(int a0, byte[] a1)
    throws SQLException {
        rs.updateBytes(a0, a1);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, int a2)
    throws SQLException {
        rs.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1)
    throws SQLException {
        rs.updateCharacterStream(a0, a1);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, int a2)
    throws SQLException {
        rs.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1)
    throws SQLException {
        rs.updateCharacterStream(a0, a1);
    }

    public void updateClob(String a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateClob(a0, a1, a2);
    }

    public void updateClob(String a0, java.io.Reader a1)
    throws SQLException {
        rs.updateClob(a0, a1);
    }

    public void updateClob(String a0, java.sql.Clob a1)
    throws SQLException {
        rs.updateClob(a0, a1);
    }

    public void updateClob(int a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateClob(a0, a1, a2);
    }

    public void updateClob(int a0, java.io.Reader a1)
    throws SQLException {
        rs.updateClob(a0, a1);
    }

    public void updateClob(int a0, java.sql.Clob a1)
    throws SQLException {
        rs.updateClob(a0, a1);
    }

    public void updateDate(String a0, java.sql.Date a1)
    throws SQLException {
        rs.updateDate(a0, a1);
    }

    public void updateDate(int a0, java.sql.Date a1)
    throws SQLException {
        rs.updateDate(a0, a1);
    }

    public void updateDouble(String a0, double a1)
    throws SQLException {
        rs.updateDouble(a0, a1);
    }

    public void updateDouble(int a0, double a1)
    throws SQLException {
        rs.updateDouble(a0, a1);
    }

    public void updateFloat(String a0, float a1)
    throws SQLException {
        rs.updateFloat(a0, a1);
    }

    public void updateFloat(int a0, float a1)
    throws SQLException {
        rs.updateFloat(a0, a1);
    }

    public void updateInt(String a0, int a1)
    throws SQLException {
        rs.updateInt(a0, a1);
    }

    public void updateInt(int a0, int a1)
    throws SQLException {
        rs.updateInt(a0, a1);
    }

    public void updateLong(String a0, long a1)
    throws SQLException {
        rs.updateLong(a0, a1);
    }

    public void updateLong(int a0, long a1)
    throws SQLException {
        rs.updateLong(a0, a1);
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateNCharacterStream(a0, a1, a2);
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1)
    throws SQLException {
        rs.updateNCharacterStream(a0, a1);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateNCharacterStream(a0, a1, a2);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1)
    throws SQLException {
        rs.updateNCharacterStream(a0, a1);
    }

    public void updateNClob(String a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateNClob(a0, a1, a2);
    }

    public void updateNClob(String a0, java.io.Reader a1)
    throws SQLException {
        rs.updateNClob(a0, a1);
    }

    public void updateNClob(String a0, java.sql.NClob a1)
    throws SQLException {
        rs.updateNClob(a0, a1);
    }

    public void updateNClob(int a0, java.io.Reader a1, long a2)
    throws SQLException {
        rs.updateNClob(a0, a1, a2);
    }

    public void updateNClob(int a0, java.io.Reader a1)
    throws SQLException {
        rs.updateNClob(a0, a1);
    }

    public void updateNClob(int a0, java.sql.NClob a1)
    throws SQLException {
        rs.updateNClob(a0, a1);
    }

    public void updateNString(String a0, String a1)
    throws SQLException {
        rs.updateNString(a0, a1);
    }

    public void updateNString(int a0, String a1)
    throws SQLException {
        rs.updateNString(a0, a1);
    }

    /**
     * Sets the column to SQL NULL in the pending changes of the current row, like the other
     * updaters.
     */
    public void updateNull(String a0)
    throws SQLException {
        rs.updateNull(a0);
    }

    public void updateNull(int a0)
    throws SQLException {
        rs.updateNull(a0);
    }

    /**
     * The int third argument is passed on unchanged; the driver applies it as a scale or a length,
     * as JDBC defines for the target type.
     */
    public void updateObject(String a0, Object a1, int a2)
    throws SQLException {
        rs.updateObject(a0, a1, a2);
    }

    public void updateObject(String a0, Object a1)
    throws SQLException {
        rs.updateObject(a0, a1);
    }

    public void updateObject(int a0, Object a1, int a2)
    throws SQLException {
        rs.updateObject(a0, a1, a2);
    }

    public void updateObject(int a0, Object a1)
    throws SQLException {
        rs.updateObject(a0, a1);
    }

    public void updateRef(String a0, java.sql.Ref a1)
    throws SQLException {
        rs.updateRef(a0, a1);
    }

    public void updateRef(int a0, java.sql.Ref a1)
    throws SQLException {
        rs.updateRef(a0, a1);
    }

    /**
     * Writes the pending updates through the wrapped set to the row the cursor was on when the
     * wrapper was handed out, unless the owner has moved the cursor since.
     */
    public void updateRow()
    throws SQLException {
        rs.updateRow();
    }

    public void updateRowId(String a0, java.sql.RowId a1)
    throws SQLException {
        rs.updateRowId(a0, a1);
    }

    public void updateRowId(int a0, java.sql.RowId a1)
    throws SQLException {
        rs.updateRowId(a0, a1);
    }

    public void updateSQLXML(String a0, java.sql.SQLXML a1)
    throws SQLException {
        rs.updateSQLXML(a0, a1);
    }

    public void updateSQLXML(int a0, java.sql.SQLXML a1)
    throws SQLException {
        rs.updateSQLXML(a0, a1);
    }

    public void updateShort(String a0, short a1)
    throws SQLException {
        rs.updateShort(a0, a1);
    }

    public void updateShort(int a0, short a1)
    throws SQLException {
        rs.updateShort(a0, a1);
    }

    public void updateString(String a0, String a1)
    throws SQLException {
        rs.updateString(a0, a1);
    }

    public void updateString(int a0, String a1)
    throws SQLException {
        rs.updateString(a0, a1);
    }

    public void updateTime(String a0, java.sql.Time a1)
    throws SQLException {
        rs.updateTime(a0, a1);
    }

    public void updateTime(int a0, java.sql.Time a1)
    throws SQLException {
        rs.updateTime(a0, a1);
    }

    public void updateTimestamp(String a0, java.sql.Timestamp a1)
    throws SQLException {
        rs.updateTimestamp(a0, a1);
    }

    public void updateTimestamp(int a0, java.sql.Timestamp a1)
    throws SQLException {
        rs.updateTimestamp(a0, a1);
    }

    /**
     * Reports on the last getter call made on the wrapped set, whoever made it. Call it right
     * after the getter it refers to, with no other getter in between from this wrapper or the
     * owner; for example, getInt returns 0 for SQL NULL and only wasNull tells the two apart.
     */
    public boolean wasNull()
    throws SQLException {
        return rs.wasNull();
    }
}
