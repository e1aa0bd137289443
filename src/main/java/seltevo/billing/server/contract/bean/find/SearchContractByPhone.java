/*
 * Finds contracts by phone number in the module given by getMid. The contract is joined to
 * phone_client_item_ by cid, then to phone_item_number_ by item id, and number.number is compared.
 * addDateFilter applies to the item rows, so the date also limits which client items count.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;

public class SearchContractByPhone extends SearchContractModule {
    @Override
    public String getName() {
        return "phone";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        String sqlDate = TimeUtils.formatSQLDate(date);
        // Both table names take the module id as a suffix, so a rule with a different mid searches
        // a different pair of tables.
        String query = addContractSelectPart() +
                           " INNER JOIN phone_client_item_"+search.getMid()+" AS item ON contract.id=item.cid "+
                           " INNER JOIN phone_item_number_"+search.getMid()+" AS number ON item.id=number.item_id "+
                           " WHERE "+
                           addContractFilter(search, sqlDate) +
                           addDateFilter("item", sqlDate) +
                           addWhereQuery(search.getRegime(), "number.number") +
                           addLimitAndTitleRegexpFilter(search);

        return extractContracts(con, query, param, search.getPatternTitle());
    }
}
