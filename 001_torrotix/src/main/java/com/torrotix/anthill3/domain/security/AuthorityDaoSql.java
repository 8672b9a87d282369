/*
 * Checks a username and password against a stored credential row for one realm and, on a match,
 * loads that User through the current UnitOfWork. The AUTHENTICATE_USER statement is bound with
 * the username and then the realm id. Its first row supplies the user id and an encoded password,
 * which is decrypted before the comparison. Any SQL, decryption or persistence failure is logged
 * and reported the same way as a failed match, by returning null.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class AuthorityDaoSql extends DaoSql {
    private static final Logger log = Logger.getLogger(AuthorityDaoSql.class.getName());

    /**
     * Key passed to getStatement to fetch the SQL; that query takes the username and then the
     * realm id, and returns the user id followed by the encoded password.
     */
    private static final String
        AUTHENTICATE_USER = "AUTHENTICATE_USER";

    /**
     * @param username
     * @param password
     * @param realmId
     * @return an Anthill User if the specified username and password properly authenticate
     * to an Anthill user, null otherwise.
     */
    public User authenticate(String username, String password, Long realmId) {
        User result = null;
        try {
            String query = getStatement(AUTHENTICATE_USER);
            PreparedStatement pstmt = getConnection().prepareStatement(query);
            try {
                int col = 0;
                col++; pstmt.setString(col, username);
                // realmId is unboxed for setLong, so it must be non-null.
                col++; pstmt.setLong(col, realmId);

                ResultSet rs = pstmt.executeQuery();
                try {
                    // Only the first matching row is examined; with no row the result stays null.
                    if (rs.next()) {
                        long id = rs.getLong(1);
                        String passwordCheck = CryptStringUtil.decrypt(rs.getString(2));
                        // A null or empty decrypted password never authenticates, even if the
                        // caller also passes an empty password; otherwise the match is an exact,
                        // case-sensitive String.equals.
                        if ((passwordCheck != null) && (passwordCheck.length() != 0) && passwordCheck.equals(password)) {
                            UnitOfWork scope = UnitOfWork.getCurrent();
                            result = scope.restore(User.class, Long.valueOf(id));
                        }
                    }
                } finally {
                    close(rs);
                }
            } finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            log.error("Authentication encountered an exception; access denied");
            log.error(e.getMessage(), e);
            result = null;
        }
        catch (GeneralSecurityException e) {
            log.error("Authentication encountered an exception; access denied");
            log.error(e.getMessage(), e);
            result = null;
        }
        catch (PersistenceException e) {
            log.error("Authentication encountered an exception; access denied");
            log.error(e.getMessage(), e);
            result = null;
        }

        return result;
    }
}
