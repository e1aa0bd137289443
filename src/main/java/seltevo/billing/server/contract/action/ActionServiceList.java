/*
 * Builds the response for editing one directory-valued contract parameter. First it emits the list
 * of selectable directory values. Then it emits each applicable parameter together with the value
 * stored for it. Applicable parameters are the pt=2 parameters of the contract's parameter group
 * when it has one, and otherwise the DAO's type-2 list. Stored values come from
 * contract_parameter_type_4 rows for the given cid and pid, keyed by val1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Получает список параметров, имеющихся для услуг определённого договора.
 */
public class ActionServiceList extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int contractId = getIntParameter("cid", -1);
        int parameterId = getIntParameter("pid", -1);

        // Both cid and pid are required. A missing one reads as -1 and the action returns before
        // anything is added.
        if (contractId < 0 || parameterId < 0) {
            return;
        }

        //запрос на получение возможных значений параметров для услуг
        String query = "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title";

        buildListItem(query, "serviceList");

        // Stays 0 when the contract row is absent or has no group, which sends the lookup below to
        // the ungrouped type-2 list.
        int pgid = 0;

        query = "SELECT pgid FROM contract WHERE id=?";

        //группа параметров договора
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    pgid = rs.getInt(1);
                }
            }
        }

        // These are parallel lists: index i of the id list and of the title list describe the same
        // parameter, so they must always be appended together.
        Vector<Integer> parameterGroupId = new Vector<>();
        Vector<String> parameterGroupTitle = new Vector<>();

        if (pgid > 0) {
            query = "SELECT id, title FROM contract_parameter_group as t1, contract_parameters_pref as t2 " +
                    "WHERE t1.gid=? AND t1.pid=t2.id AND t2.pt=2 ORDER BY sort";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, pgid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        parameterGroupId.addElement(rs.getInt(1));
                        parameterGroupTitle.addElement(rs.getString(2));
                    }
                }
            }
        } else {
            for (IdTitle idTitle : new ContractParameterPrefDao(con).getContractParameterPrefIdTitleList(2)) {
                parameterGroupId.addElement(idTitle.getId());
                parameterGroupTitle.addElement(idTitle.getTitle());
            }
        }

        // If several rows share the same val1, the last row read wins.
        Hashtable<Integer, String> dataTypeVal = new Hashtable<>();

        query = "SELECT val1, val2 FROM contract_parameter_type_4 WHERE cid=? AND pid=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dataTypeVal.put(rs.getInt(1), rs.getString(2));
                }
            }
        }

        Element parameters = createElement(rootNode, "parameterList");

        for (int i = 0; i < parameterGroupId.size(); i++) {
            Integer id = parameterGroupId.elementAt(i);

            String value = "0";
            // A parameter with no stored row reports sid 0. For example, id 5 missing from the map
            // gives sid="0", while a stored row 5 -> "12" gives sid="12".
            if (dataTypeVal == null || dataTypeVal.containsKey(id)) {
                value = dataTypeVal.get(id);
            }

            Element parameter = createElement(parameters, "parameter");
            parameter.setAttribute("id", id.toString());
            parameter.setAttribute("sid", value);
            parameter.setAttribute("title", parameterGroupTitle.elementAt(i));
        }
    }
}
