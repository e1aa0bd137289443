/*
 * Fills the response tree with the lookup lists a contract form needs: enabled contract groups
 * under filters, cities, streets, and contract and object parameter titles grouped by type. Each
 * entry is an item element carrying id and title attributes. The city list and the street list
 * each get a placeholder entry with id 0 placed first. Parameter lists are separate parameters
 * elements whose pt attribute is the type id prefixed with c for contract parameters or o for
 * object parameters.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;

/**
 * получение списков
 * - списка групп договоров;
 * - списков городов и улиц;
 * - списка параметров договора, по типам;
 * - списка параметров объектов, по типам.
 */
public class ActionOpenContract extends ActionBase {
    @Override
    public void doAction() throws Exception {

        // группы договоров
        Element filtersElement = createElement(rootNode, "filters");

        try (ContractGroupDao contractGroupDao = new ContractGroupDao(con)) {
            for (ContractGroup contractGroup : contractGroupDao.getEnableGroupList()) {
                addListItem(filtersElement, contractGroup.getId(), contractGroup.getTitle());
            }
        }

        // города и улицы, с пустым элементом в начале
        Element item = createElement(null, "item");
        // The placeholder is created without a parent so it can be placed in front of the rows
        // buildListItem has already added.
        item.setAttribute("id", "0");
        item.setAttribute("title", "-----------");
        String query = "SELECT id, title FROM address_city ORDER BY pos, title";
        Element cities = buildListItem(query, "cities");
        // insertBefore needs an existing first child. An empty query result falls back to
        // appendChild, so the placeholder is then the only entry.
        if (cities.hasChildNodes()) {
            cities.insertBefore(item, cities.getFirstChild());
        } else {
            cities.appendChild(item);
        }

        // A new placeholder is needed here because the previous one is now attached to the cities
        // list.
        item = createElement(null, "item");
        item.setAttribute("id", "0");
        item.setAttribute("title", "-----------");
        query = "SELECT id, title FROM address_street ORDER BY title";
        Element streets = buildListItem(query, "streets");
        if (streets.hasChildNodes()) {
            streets.insertBefore(item, streets.getFirstChild());
        } else {
            streets.appendChild(item);
        }

        // параметры договора
        try (ContractParameterGroupAttrDao groupAttrDao = new ContractParameterGroupAttrDao(con)) {
            List<ContractParameterGroupAttr> attrs = groupAttrDao.directoryItems();

            // Gathering types in a HashSet yields exactly one parameters element per distinct
            // type. The order of those elements follows set iteration, not directory order.
            Set<Integer> typeSet = new HashSet<>();

            attrs.forEach(attr -> typeSet.add(attr.getType()));

            typeSet.forEach(type -> {
                Element parameters = createElement(rootNode, "parameters");

                parameters.setAttribute("pt", "c" + type);

                // Each type scans the whole attribute list again, so within a type the items keep
                // directory order.
                attrs.stream()
                        .filter(attr -> attr.getType() == type.intValue())
                        .forEach(attribute -> {
                            Element item1 = createElement(parameters, "item");
                            item1.setAttribute("id", String.valueOf(attribute.getId()));
                            item1.setAttribute("title", attribute.getTitle());
                        });
            });
        }

        // параметры объектов

        Map<String, Element> paramHash = new HashMap<>();

        for (ObjectParam param : new ObjectParamDao(con).getParamList()) {
            String type = "o" + String.valueOf(param.getTypeId());

            // One element exists per object type, created the first time that type appears. For
            // example, typeId 3 gives key o3, and every later param of type 3 is appended to that
            // same element, so the groups come out in first-seen order.
            Element parameters = paramHash.get(type);
            if (parameters == null) {
                parameters = createElement(rootNode, "parameters");

                parameters.setAttribute("pt", type);
                paramHash.put(type, parameters);
            }

            item = createElement(parameters, "item");
            item.setAttribute("id", String.valueOf(param.getId()));
            item.setAttribute("title", param.getTitle());
        }
    }
}
