/*
 * Finds contracts through the logins of the module given by getMid, in tables named user_login_
 * and user_alias_ followed by that id. A parameter that parses to a positive number is compared
 * with login.login. Anything else is compared with an alias, which needs the extra alias join.
 * Both paths filter login rows by date.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class SearchContractByLogin extends SearchContractModule {
    @Override
    public String getName() {
        return "login";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        // Example: "1024" gives true and no alias join, while "0" gives false and switches the
        // search to aliases.
        boolean isLogin = Utils.parseLong(param) > 0;
        String query = addContractSelectPart() +
                           " INNER JOIN user_login_"+search.getMid()+" AS login ON contract.id=login.cid "+
                           (!isLogin ? " INNER JOIN user_alias_"+search.getMid()+" AS alias ON login.id=alias.login_id " : "")+
                           " WHERE "+
                           addContractFilter(search, sqlDate) +
                           addDateFilter("login", sqlDate);

        // The compared column must match the joins chosen above, because the alias table is joined
        // only when isLogin is false.
        if (isLogin)
            query += addWhereQuery(search.getRegime(), "login.login");
        else
            query += addWhereQuery(search.getRegime(), "alias.login_alias");

        query += addLimitAndTitleRegexpFilter(search);

        return extractContracts(con, query, param, search.getPatternTitle());
    }
}
