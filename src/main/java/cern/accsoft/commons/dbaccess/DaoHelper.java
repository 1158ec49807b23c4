/*
 * Reaches the Oracle driver's own statement and connection through JDBC unwrap, so callers can use
 * Oracle-only members even when a pool or proxy wraps the object.
 */
package cern.accsoft.commons.dbaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Gives the Oracle objects behind JDBC objects, whether they are the driver's own or wrapped by a pool.
 */
public final class DaoHelper {

    private DaoHelper() {
    }

    /**
     * @return the {@link OraclePreparedStatement} behind the given statement
     */
    public static OraclePreparedStatement convertToOraclePreparedStatement(PreparedStatement ps) throws SQLException {
        // When the object neither is nor wraps the Oracle type, unwrap throws SQLException instead
        // of returning null.
        return ps.unwrap(OraclePreparedStatement.class);
    }

    /**
     * @return the {@link OracleConnection} behind the given connection
     */
    public static OracleConnection convertToOracleConnection(Connection con) throws SQLException {
        return con.unwrap(OracleConnection.class);
    }
}
