/*
 * Resolves a login to a ModuleUser carrying the contract id, contract title and password, and
 * considers only login records whose date range covers the current database date. A login that
 * parses as a non-negative integer is first matched against user_login_<moduleId>. If that finds
 * nothing, or the login is not such a number, the same text is matched as an alias in
 * user_alias_<moduleId>, joined back to the login table and the contract. The result is null when
 * nothing matches, the input is rejected, or a query fails.
 */
package seltevo.billing.server.call;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.auth.ModuleAuth;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ModuleAuthImpl extends BGLogger implements ModuleAuth
{
    @Override
    public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con)
    {
        ModuleUser moduleUser = null;

        // Blank or whitespace-only logins and module ids below zero skip both lookups and return
        // null; module id 0 is accepted.
        if (login != null && login.trim().length() > 0 && moduleId > -1) {
            try {
                // A non-numeric login parses to -1 and goes straight to the alias search; "0042"
                // parses to 42 and is matched as login 42.
                int loginDigit = Utils.parseInt(login, -1);

                if (loginDigit >= 0) {
                    // поиск пользователя по логину
                    String query = "SELECT contract.id, contract.title, login.pswd"
                            + " FROM user_login_" + moduleId + " AS login"
                            + " INNER JOIN contract ON login.cid=contract.id"
                            + "  WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) AND login.login=? LIMIT 1";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setInt(1, loginDigit);

                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                moduleUser = new ModuleUser()
                                        .setContractId(rs.getInt(1))
                                        .setContractTitle(rs.getString(2))
                                        .setPassword(rs.getString(3));
                            }
                        }
                    }
                }
                // This branch also runs after a numeric search that found no active login, so a
                // digit-only alias such as "123" still resolves when no login 123 is active.
                if (moduleUser == null) {
                    // поиск пользователя по алиасу
                    String query = "SELECT contract.id, contract.title, login.pswd"
                            + " FROM user_alias_" + moduleId + " AS alias"
                            + " INNER JOIN user_login_" + moduleId + " AS login ON alias.login_id=login.id"
                            + " INNER JOIN contract ON login.cid=contract.id WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) AND alias.login_alias=? LIMIT 1";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        // The alias is compared with the login text exactly as passed, without the
                        // trimming used in the blank check.
                        ps.setString(1, login);

                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                moduleUser = new ModuleUser()
                                        .setContractId(rs.getInt(1))
                                        .setContractTitle(rs.getString(2))
                                        .setPassword(rs.getString(3));
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                // The exception is only printed, so a failed query returns null just like an
                // unknown login.
                ex.printStackTrace();
            }
        }

        return moduleUser;
    }
}
