package com.soltario.license;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Sessions of every server of the cluster, in the table LICENSE_SESSIONS (PRODUCT, VERSION,
 * MACHINE_NAME, SESSION_ID, USER_ID, LAST_ACCESS in milliseconds, SERVER_NAME). Each call takes a
 * connection of its own and closes it.
 */
public class LicenseDataBase {

    private static final String CLASS_NAME = "com.soltario.license.LicenseDataBase";

    private final DataSource ds;
    private final Logger logger = Logger.getLogger( LicenseManagerImpl.SOLTARIO_LOGGER + CLASS_NAME );

    /**
     * The value type of the demo sessions table in LicenseManagerImpl.
     */
    public static class User {
    }

    public LicenseDataBase(DataSource ds) {
        this.ds = ds;
    }

    public int addSession(String product, String version, String machineName, String sessionID, String userID, long time, String serverName) throws SQLException {
        return update( "INSERT INTO LICENSE_SESSIONS (PRODUCT, VERSION, MACHINE_NAME, SESSION_ID, USER_ID, LAST_ACCESS, SERVER_NAME) VALUES (?, ?, ?, ?, ?, ?, ?)",
                product, version, machineName, sessionID, userID, time, serverName );
    }

    public int updateSession(String product, String sessionID, long time) throws SQLException {
        return update( "UPDATE LICENSE_SESSIONS SET LAST_ACCESS = ? WHERE PRODUCT = ? AND SESSION_ID = ?", time, product, sessionID );
    }

    public int removeSession(String sessionID) throws SQLException {
        return update( "DELETE FROM LICENSE_SESSIONS WHERE SESSION_ID = ?", sessionID );
    }

    public int removeServerSessions(String serverName) throws SQLException {
        return update( "DELETE FROM LICENSE_SESSIONS WHERE SERVER_NAME = ?", serverName );
    }

    /**
     * Removes the sessions whose last access is before time.
     */
    public int removeSessions(long time) throws SQLException {
        return update( "DELETE FROM LICENSE_SESSIONS WHERE LAST_ACCESS < ?", time );
    }

    /**
     * Counts the sessions of a product and version on every server when serverName is null, else
     * on that server.
     */
    public int countSessions(String product, String version, String serverName) throws SQLException {
        String sql = "SELECT COUNT(*) FROM LICENSE_SESSIONS WHERE PRODUCT = ? AND VERSION = ?";
        try (Connection con = ds.getConnection();
             PreparedStatement pstmt = con.prepareStatement( serverName == null ? sql : sql + " AND SERVER_NAME = ?" )) {
            pstmt.setString( 1, product );
            pstmt.setString( 2, version );
            if (serverName != null) pstmt.setString( 3, serverName );
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    public void handleErrorsHelper(SQLException sqe) {
        for (SQLException e = sqe; e != null; e = e.getNextException()) {
            logger.error( "SoltarioLicenseServer: SQL error: " + e.getMessage() + ", SQL state: " + e.getSQLState() + ", error code: " + e.getErrorCode(), e );
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        try (Connection con = ds.getConnection(); PreparedStatement pstmt = con.prepareStatement( sql )) {
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject( i + 1, values[i] );
            }
            return pstmt.executeUpdate();
        }
    }
}
