/*
 * Matches the contract title column under the rule's regime. It uses the same select, contract
 * filter and limit parts as the other modules, and hands param and the title pattern to
 * extractContracts.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;

public class SearchContractByTitle extends SearchContractModule {
    @Override
    public String getName() {
        return "contract";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        String query = addContractSelectPart() +
                           " WHERE "+
                           addContractFilter(search, sqlDate) +
                           addWhereQuery(search.getRegime(), "title") +
                           addLimitAndTitleRegexpFilter(search);

        return extractContracts(con, query, param, search.getPatternTitle());
    }
}
