/*
 * Matches contracts by the value of one contract parameter. The join to contract_parameter_type_1
 * is restricted to cp1.pid equal to the rule's getPid, so values of other parameters never match.
 * cp1.val is then compared under the rule's regime.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;

public class SearchContractByParameter extends SearchContractModule {
    @Override
    public String getName() {
        return "parameter";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        // The pid is part of the join condition, so the WHERE parts only ever see rows of that one
        // parameter.
        String query = addContractSelectPart() +
                           " INNER JOIN contract_parameter_type_1 AS cp1 ON contract.id=cp1.cid AND cp1.pid="+search.getPid()+" "+
                           " WHERE "+
                           addContractFilter(search, sqlDate) +
                           addWhereQuery(search.getRegime(), "cp1.val") +
                           addLimitAndTitleRegexpFilter(search);

        return extractContracts(con, query, param, search.getPatternTitle());
    }
}
