/*
 * Reads and writes contract labels and their links to contracts over the JDBC connection given to
 * the constructor. Label rows live in contract_label, and contract_label_link pairs contract ids
 * with label ids. Label ids 2 to 65 mirror contract groups: bit position p in a contract's gr mask
 * matches label id p + 2. setContractLabelIds, syncLabelAndGroupDirectory and
 * syncLabelAndGroupContract keep the two representations in step. Ids 1 and 100 belong to root
 * items built in memory by getRootLabelItem, and getTree and getContractLabelItemList hang stored
 * rows under them.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.common.Utils;

public class ContractLabelDao extends AbstractIdDao<ContractLabelItem> {

    protected static final String TABLE_CONTRACT_LABEL = "contract_label";
    protected static final String TABLE_CONTRACT_LABEL_LINK = "contract_label_link";

    public ContractLabelDao(Connection con) {
        super(con, TABLE_CONTRACT_LABEL);
    }

    /**
     * Builds a flat list with the two roots first, then every stored row in title order,
     * optionally with per-label link counts, and finally sorts everything by sort position.
     * Collections.sort is stable, so rows with equal positions keep their title order. Any failure
     * is rethrown wrapped in BGException.
     */
    public List<ContractLabelItem> getContractLabelItemList(boolean calcCount) throws BGException {
        List<ContractLabelItem> result = new ArrayList<>();
        try {
            Map<Integer, ContractLabelItem> map = new HashMap<>();
            ContractLabelItem groups = getRootLabelItem(1, "Группы договора", ContractLabelType.GROUP);
            ContractLabelItem labels = getRootLabelItem(100, "Метки договора", ContractLabelType.LABEL);
            result.add(groups); // id=1
            result.add(labels); // id=100
            try (Statement st = con.createStatement()) {

                String query = "SELECT * FROM " + TABLE_CONTRACT_LABEL + " ORDER BY title";
                try (ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        // The groups variable is reused here as a loop cursor; after this point it
                        // no longer refers to the groups root.
                        groups = getFromRS(rs);
                        map.put(groups.getId(), groups);
                        result.add(groups);
                    }
                }

                if (calcCount) {
                    // Each count is matched to its row through the map, and a label_id with no row
                    // in contract_label is skipped.
                    query = "SELECT label_id, count(*) FROM " + TABLE_CONTRACT_LABEL_LINK + " GROUP BY label_id";
                    try (ResultSet rs = st.executeQuery(query)) {
                        while (rs.next()) {
                            groups = map.get(rs.getInt(1));
                            if (groups != null) {
                                groups.setContractLinkCount(rs.getInt(2));
                            }
                        }
                    }
                }
            }

            // Only LABEL_ITEM rows take part in the sort-position check; the roots and the group
            // rows keep their positions.
            List<ContractLabelItem> onlyLabels = result.stream()
                    .filter(label -> label.getContractLabelType().equals(ContractLabelType.LABEL_ITEM))
                    .toList();

            // Renumbering runs unless exactly one LABEL_ITEM row has position 0. For example,
            // positions 1, 2 and 3 give zero matches and trigger a rewrite.
            if (!checkSorting(onlyLabels)) {
                toCorrectSortingValues(onlyLabels);
            }

            Collections.sort(result);

            return result;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Returns true only when exactly one item has position 0; no zeros and several zeros both
     * count as unsorted.
     */
    private boolean checkSorting(List<ContractLabelItem> labels) {
        return labels.stream().filter(item -> item.getSortPosition() == 0).count() == 1;
    }

    /**
     * Writes positions 0, 1, 2 and so on, following the list's own order (title order here), in
     * one JDBC batch. Only the database is changed; the items in memory keep their old values.
     */
    private void toCorrectSortingValues(List<ContractLabelItem> labels) throws SQLException {
        String query = "UPDATE " + TABLE_CONTRACT_LABEL
                + " SET sort_position=? WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (int x = 0; x < labels.size(); x++) {
                ps.setInt(1, x);
                ps.setInt(2, labels.get(x).getId());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    public List<Integer> getContractLabelIds(int contractId) throws SQLException {
        List<Integer> result = new ArrayList<>();
        String query = "SELECT label_id FROM " + TABLE_CONTRACT_LABEL_LINK + " WHERE contract_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }
        return result;
    }

    /**
     * Replaces the contract's links wholesale: it deletes all existing links, inserts each given
     * id once, then rewrites the contract's gr mask from those ids. The set drops duplicates, so
     * [3, 3, 120] inserts two rows.
     */
    public void setContractLabelIds(int contractId, List<Integer> ids) throws SQLException {
        Set<Integer> labelIds = new HashSet<>(ids);

        String query = "DELETE FROM " + TABLE_CONTRACT_LABEL_LINK
                + " WHERE contract_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.executeUpdate();
        }

        query = "INSERT INTO " + TABLE_CONTRACT_LABEL_LINK
                + " SET contract_id=?, label_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            for (Integer id : labelIds) {
                ps.setInt(2, id);
                ps.addBatch();
            }
            ps.executeBatch();
        }

        // Ids below 66 are group labels, and subtracting 2 gives the bit position. For example,
        // labels {3, 5, 120} give positions {1, 3}, and 120 stays out of the mask.
        List<Integer> groupIds = new ArrayList<>();
        labelIds.forEach(i -> {
            if (i < 66) {
                groupIds.add(i - 2);
            }
        });
        // The positions are joined with commas and passed to Utils.enumToMask, whose result is
        // written to the contract's gr column.
        long groups = Utils.enumToMask(Utils.toString(groupIds, ","));
        query = "UPDATE contract SET gr=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setLong(1, groups);
            ps.setInt(2, contractId);
            ps.executeUpdate();
        }
    }

    public void updateContractLabelTreeItem(ContractLabelItem contractLabelItem) throws SQLException {
        updateImpl(contractLabelItem);
    }

    /**
     * Returns max(sort_position) + 1, or 1 when the table is empty and the max is null.
     */
    private int getNextSortPosition() throws SQLException {
        int sortPosition = 0;
        String query = "SELECT if ( isnull( max(sort_position) ), 1, max(sort_position) + 1 ) FROM " + TABLE_CONTRACT_LABEL;
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                sortPosition = rs.getInt(1);
            }
        }
        return sortPosition;
    }

    /**
     * Links are deleted before the label row, so no link is left pointing at the removed id.
     */
    public void removeContractLabelItem(int contractLabelItemId) throws SQLException {
        String query = "DELETE FROM " + TABLE_CONTRACT_LABEL_LINK + " WHERE label_id=?";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            int index = 1;
            ps.setInt(index++, contractLabelItemId);
            ps.executeUpdate();
        }
        query = "DELETE FROM " + TABLE_CONTRACT_LABEL + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            int index = 1;
            ps.setInt(index++, contractLabelItemId);
            ps.executeUpdate();
        }
    }

    /**
     * Reads all rows unordered and hangs them under two in-memory roots: rows with parent 1 go
     * under root, and rows with parent 100 go under labels. addChild then attaches each row's
     * descendants recursively. A row whose parent chain reaches neither root is left out of the
     * tree.
     */
    public ContractLabelItem getTree() throws SQLException {
        // Заголовок для "Группы и метки договора"
        ContractLabelItem root = getRootLabelItem(1, "Группы и метки договора", ContractLabelType.GROUP);
        // Заголовок для "Метки"
        ContractLabelItem labels = getRootLabelItem(100, "Метки", ContractLabelType.LABEL);

        List<ContractLabelItem> contractLabelItems = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_CONTRACT_LABEL;
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                contractLabelItems.add(getFromRS(rs));
            }
        }

        for (ContractLabelItem item : contractLabelItems) {
            // Добавляем группы к корневому заголовку root
            if (item.getParentId() == root.getId()) {
                root.addChild(item);
                addChild(item.getId(), item, contractLabelItems);
            }
            // Добавляем метки к метке labels
            else if (item.getParentId() == labels.getId()) {
                labels.addChild(item);
                addChild(item.getId(), item, contractLabelItems);
            }
        }

        // Attached after the loop, so the labels root becomes the last child of root.
        root.addChild(labels);

        return root;
    }

    /**
     * Clears ids below 66 before the INSERT so that range can be refilled. Each enabled
     * contract_group row with id g becomes a label row with id g + 2, parent 1 and type 1, and
     * forbidden is set to 1 exactly when the group is not editable.
     */
    public void syncLabelAndGroupDirectory() throws SQLException {
        // Удаляем существующие метки групп в contract_label
        String query = "DELETE FROM " + TABLE_CONTRACT_LABEL
                + " WHERE id < 66";
        try (Statement st = con.createStatement();) {
            st.executeUpdate(query);
        }

        // Вставляем новые метки в contract_label по существующим группам, id + 2
        query = "INSERT INTO " + TABLE_CONTRACT_LABEL
                + " ( id, parent_id, type, title, comment, forbidden )"
                + " SELECT id+2, 1, 1, title, comment, if (editable, 0, 1) FROM contract_group WHERE enable=1";
        try (Statement st = con.createStatement();) {
            st.executeUpdate(query);
        }
    }

    /**
     * A contractId below 1 means every contract. Group links (label id below 66) are deleted and
     * then rebuilt from the gr bit mask; links with label ids of 66 and above are left untouched.
     */
    public void syncLabelAndGroupContract(int contractId) throws BGException {
        boolean all = contractId < 1;

        // Удаляем существующие пометки договоров (label_id меньше 66)
        String query = "DELETE FROM " + TABLE_CONTRACT_LABEL_LINK
                + " WHERE label_id < 66"
                + (all ? "" : " AND contract_id=?");
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            if (!all) {
                psDelete.setInt(1, contractId);
            }
            psDelete.executeUpdate();
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        try (
                PreparedStatement ps = con.prepareStatement("INSERT INTO " + TABLE_CONTRACT_LABEL_LINK + " ( contract_id, label_id ) SELECT id, ? FROM contract WHERE gr&(1<<?)>0");
                PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + TABLE_CONTRACT_LABEL_LINK + " SET contract_id=?, label_id=?");
                PreparedStatement psSelect = con.prepareStatement("SELECT id, gr FROM contract WHERE gr > 0 AND id=?");
        ) {
            if (all) {
                // For all contracts, one INSERT ... SELECT runs per bit position, 64 in total.
                // Each links every contract whose gr has bit i to label i + 2.
                for (int i = 0; i < 64; i++) {
                    ps.setInt(1, i + 2);
                    ps.setInt(2, i);
                    ps.executeUpdate();
                }
            } else {
                // For one contract, the mask is read and each set bit becomes one insert. For
                // example, gr = 5 (bits 0 and 2) inserts labels 2 and 4.
                psSelect.setInt(1, contractId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        psInsert.setInt(1, rs.getInt(1));
                        for (int pos = 0; pos < 64; pos++) {
                            if ((rs.getLong(2) & (1L << pos)) > 0) {
                                psInsert.setInt(2, pos + 2);
                                psInsert.executeUpdate();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BGException(e);
        }
    }


    /**
     * Works depth-first: it scans the whole list for rows whose parent is up, attaches each one to
     * rootItem and recurses with that row's id. Every node therefore costs one full pass over the
     * list.
     */
    protected void addChild(int up, ContractLabelItem rootItem, List<ContractLabelItem> list) {
        for (ContractLabelItem listItem : list) {
            if (up == listItem.getParentId()) {
                rootItem.addChild(listItem);
                addChild(listItem.getId(), listItem, list);
            }
        }
    }


    /**
     * Root items get parent 0, and sort position 1 for GROUP and 2 for any other type, so the
     * groups root sorts before the labels root.
     */
    private ContractLabelItem getRootLabelItem(int id, String title, ContractLabelType type) {
        return new ContractLabelItem()
                .setId(id)
                .setTitle(title)
                .setContractLabelType(type)
                .setSelected(false)
                .setParentId(0)
                .setSortPosition(type.equals( ContractLabelType.GROUP ) ? 1 : 2);
    }

    /**
     * Maps each contract id to its label ids. Because the query orders by contract id, each
     * contract's rows arrive together, and a new list starts whenever the id changes. The label_id
     * > 0 condition drops unmatched LEFT JOIN rows, so contracts without links are absent from the
     * map.
     */
    public Map<Integer, List<Integer>> getContractListWithLabels() throws SQLException {
        Map<Integer, List<Integer>> contractLabels = new HashMap<>();
        int contractId, curContractId = 0;
        String query = "SELECT c.id, label.label_id FROM contract as c LEFT JOIN " + TABLE_CONTRACT_LABEL_LINK + " as label ON c.id=label.contract_id WHERE label.label_id>0 ORDER BY c.id";
        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            List<Integer> labelIds = new ArrayList<>();
            while (rs.next()) {
                contractId = rs.getInt("c.id");
                if (contractId != curContractId) {
                    curContractId = contractId;
                    contractLabels.put(contractId, labelIds = new ArrayList<>());
                }
                labelIds.add(rs.getInt("label.label_id"));
            }
        }
        return contractLabels;
    }

    public int getContractCountByLabel(int labelId) throws SQLException {
        int contractCount = 0;
        String query = "select count(*) as count from " + TABLE_CONTRACT_LABEL_LINK + " where label_id=" + labelId;
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                contractCount = rs.getInt("count");
            }
        }
        return contractCount;
    }

    @Override
    protected ContractLabelItem getFromRS(ResultSet rs) throws SQLException {
        return new ContractLabelItem()
                .setId(rs.getInt("id"))
                .setParentId(rs.getInt("parent_id"))
                .setTitle(rs.getString("title"))
                .setContractLabelType(ContractLabelType.getType(rs.getInt("type")))
                .setSortPosition(rs.getInt("sort_position"))
                .setComment(rs.getString("comment"))
                .setForbiddenEdit(rs.getInt("forbidden") == 1);
    }

    @Override
    protected void updateImpl(ContractLabelItem contractLabelItem) throws SQLException {
        Objects.requireNonNull(contractLabelItem);

        // On an empty table MAX returns null, which getInt reads as 0.
        String maxIdQuery = "SELECT MAX(id) AS maxId FROM " + TABLE_CONTRACT_LABEL;
        int maxIdInTable = 0;
        try (Statement maxSt = con.createStatement();
             ResultSet maxRs = maxSt.executeQuery(maxIdQuery)) {
            if (maxRs.next()) {
                maxIdInTable = maxRs.getInt("maxId");
            }
        }

        boolean update = contractLabelItem.getId() > 0;
        // An insert made while the highest id is below 100 is given id 101 explicitly, for example
        // when the table holds only group ids up to 65. Once an id of 100 or more exists, the
        // database assigns the id.
        boolean addAfterGroups = contractLabelItem.getId() <= 0 && maxIdInTable < 100;
        String query =
                (update ? "UPDATE " : "INSERT INTO ")
                        + TABLE_CONTRACT_LABEL
                        + " SET parent_id=?, title=?, type=?, sort_position=?, comment=?, forbidden=?"
                        + (update ? " WHERE id=?" : (addAfterGroups ? ", id=101" : ""));

        // Генерация sort_position
        if (!update) {
            contractLabelItem.setSortPosition(getNextSortPosition());
        }

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {

            int index = 1;
            ps.setInt(index++, contractLabelItem.getParentId());
            ps.setString(index++, contractLabelItem.getTitle());
            ps.setInt(index++, contractLabelItem.getContractLabelType().ordinal());
            ps.setInt(index++, contractLabelItem.getSortPosition());
            ps.setString(index++, contractLabelItem.getComment());
            ps.setInt(index++, contractLabelItem.isForbiddenEdit() ? 1 : 0);

            // Parameters 1 to 6 are bound, so index is now 7 and is passed with the statement to
            // executeUpdate from AbstractIdDao. Generated keys were requested when the statement
            // was prepared, so an insert's new key can be retrieved.
            executeUpdate(contractLabelItem, index, ps);
        }
    }
}
