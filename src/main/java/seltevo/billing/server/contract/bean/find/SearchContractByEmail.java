/*
 * Finds contracts by e-mail: the contract is joined to contract_parameter_type_3 by contract id,
 * and cp3.email is compared under the rule's regime. Otherwise the query uses the same select,
 * contract filter and limit parts as the other modules.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;

public class SearchContractByEmail extends SearchContractModule {
    @Override
    public String getName() {
        return "parameter_email";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        // The join sits before WHERE because the compared column belongs to the joined alias cp3.
        String query = addContractSelectPart() +
                           " INNER JOIN contract_parameter_type_3 AS cp3 ON contract.id=cp3.cid "+
                           " WHERE"+
                           addContractFilter(search, sqlDate) +
                           addWhereQuery(search.getRegime(), "cp3.email") +
                           addLimitAndTitleRegexpFilter(search);

        return extractContracts(con, query, param, search.getPatternTitle());
    }
}
