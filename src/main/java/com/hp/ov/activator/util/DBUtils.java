package com.hp.ov.activator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Database helpers: classification of SQL errors by PostgreSQL's SQL states and
 * Oracle's error codes, and objects kept in binary columns.
 */
public class DBUtils {
    /** Oracle: closed or broken connection, not connected, shut down, end of file on channel */
    private static final List<Integer> ORACLE_CONNECTION_CODES = Arrays.asList(17002, 17008, 17410, 17447, 1012, 1033, 1034, 1089, 1092, 3113, 3114, 12514, 12541);
    /** Oracle: unable to extend a table, an index or a rollback segment in a table space */
    private static final List<Integer> ORACLE_TABLE_SPACE_CODES = Arrays.asList(1536, 1650, 1652, 1653, 1654, 1688, 1691);

    public static boolean isDBConnectionFailure(SQLException e) {
        String state = e.getSQLState();
        return (state != null && (state.startsWith("08") || state.startsWith("57P")))
            || ORACLE_CONNECTION_CODES.contains(e.getErrorCode());
    }

    public static boolean isTableSpaceError(SQLException e) {
        String state = e.getSQLState();
        return (state != null && state.startsWith("53")) || ORACLE_TABLE_SPACE_CODES.contains(e.getErrorCode());
    }

    public static boolean isUniqueConstraintViolation(SQLException e) {
        return "23505".equals(e.getSQLState()) || e.getErrorCode() == 1;
    }

    public static boolean isResourceBusyCannotAcquireLockError(SQLException e) {
        return "55P03".equals(e.getSQLState()) || e.getErrorCode() == 54;
    }

    /** Sets a parameter of a statement to the serialised object. */
    public static void setObjectStream(int index, PreparedStatement stmt, Object o) throws SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new SQLException(e.toString(), e);
        }
        stmt.setBinaryStream(index, new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
    }

    /** @return the object read back from a binary stream that setObjectStream wrote */
    public static Object getObjectFromBinaryStream(InputStream in) throws SQLException {
        try (ObjectInputStream oin = new ObjectInputStream(in)) {
            return oin.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException(e.toString(), e);
        }
    }
}
