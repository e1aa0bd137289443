/*
 * Keeps the directory of contract groups, where a group id is a bit position in the gr mask of
 * each row of the contract table. Stored rows of contract_group hold title, enable, editable and
 * comment; directoryItems, get and getGroupList(true) fill ids 0 to 62 that have no row with
 * default disabled groups titled with a two-digit id. Membership is read and changed on the
 * contract table: delete clears a bit, getGroupList(long) turns a mask into groups and getStatMap
 * counts contracts per bit. Saving goes through updateImpl, which inserts the row when the update
 * matched none.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractGroupDao extends AbstractDirectoryIdDao<ContractGroup> {

    public ContractGroupDao(Connection con) {
        super(con, "contract_group", 0);
    }

    @Override
    protected ContractGroup getFromRS(ResultSet rs) throws SQLException, BGException {
        return new ContractGroup()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setEnabled(rs.getBoolean("enable"))
                .setEditable(rs.getBoolean("editable"))
                .setComment(rs.getString("comment"));
    }

    /**
     * Updates by id first and inserts with the same explicit id only when no row was changed, so a
     * default group from directoryItems becomes a stored row on its first save; ids outside 0 to
     * 62 are only ever updated, never inserted.
     */
    @Override
    protected void updateImpl(ContractGroup contractGroup) throws SQLException {
        Objects.requireNonNull(contractGroup, "contractGroup must be not null");
        boolean updated = false;
        String sql = "UPDATE " + tableName + " SET title=?, enable=?, editable=?, comment=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, contractGroup.getTitle());
            ps.setInt(2, contractGroup.isEnabled() ? 1 : 0);
            ps.setInt(3, contractGroup.isEditable() ? 1 : 0);
            ps.setString(4, contractGroup.getComment());
            ps.setInt(5, contractGroup.getId());
            updated = ps.executeUpdate() > 0;
        }
        // Ids 0 to 62, the slots of directoryItems and getGroupList; bit 63 is the sign bit of the
        // contract.gr mask, which getStatMap skips.
        if (!updated && contractGroup.getId() >= 0 && contractGroup.getId() < 63) {
            sql = "INSERT INTO " + tableName + " SET title=?, enable=?, editable=?, comment=?, id=?";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, contractGroup.getTitle());
                ps.setInt(2, contractGroup.isEnabled() ? 1 : 0);
                ps.setInt(3, contractGroup.isEditable() ? 1 : 0);
                ps.setString(4, contractGroup.getComment());
                ps.setInt(5, contractGroup.getId());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns 63 groups, ids 0 to 62 in id order: stored rows from super.list are used where
     * present and the rest are defaults, disabled but editable, with an empty comment. Stored rows
     * with an id of 63 or more are left out.
     */
    public java.util.List<ContractGroup> directoryItems() throws Exception {
        // Special - full list of items where empty items = [0, COUNT - 1)
        final int COUNT = 64;
        // Get exists items
        final List<ContractGroup> list = super.list(null, null);
        Map<Integer, ContractGroup> map = new HashMap<Integer, ContractGroup>();
        for (final ContractGroup contractGroup : list) {
            map.put(contractGroup.getId(), contractGroup);
        }
        // Fill list by exists and not exists items
        final List<ContractGroup> res = new ArrayList<ContractGroup>(COUNT);
        final boolean groupIsEditable = true;
        for (int id = 0; id < COUNT - 1; id++) {
            ContractGroup group = map.get(id);
            if (group == null) {
                // Default contract group
                final String title = "Группа " + String.format("%1$02d", id);
                group = new ContractGroup(id, title).setEnabled(false).setEditable(groupIsEditable).setComment("");
            }
            res.add(group);
        }
        return res;
    }

    public java.util.List<ContractGroup> list(boolean all) throws Exception {
        return list(all, "id");
    }

    /**
     * With all set, order is ignored and the 63-slot list from directoryItems is returned;
     * otherwise only enabled rows are read, sorted by order, or by title when order is null.
     */
    public java.util.List<ContractGroup> list(boolean all, String order) throws Exception {
        if (all) {
            return directoryItems();
        } else {
            if (order == null) {
                order = "title";
            }
            return super.list("enable=?", order, 1);
        }
    }

    /**
     * Removes group id from every contract: XOR with 1<<id flips the bit, and the WHERE clause
     * limits it to contracts that have the bit set, so it is only ever cleared. Returns the number
     * of contracts changed; the contract_group row is not touched here.
     */
    @Override
    public int delete(int id) throws SQLException {
        int result = 0;
        String sql = "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int index = 1;
            ps.setInt(index++, id);
            ps.setInt(index++, id);
            result = ps.executeUpdate();
        }
        return result;
    }

    @Override
    public ContractGroup getDirectoryItem(final String title) throws Exception {
        return get("title=?", title);
    }

    /**
     * Falls back to a default group, disabled and editable, for ids 0 to 62 that have no stored
     * row; any other id without a row returns null.
     */
    @Override
    public ContractGroup get(int id) throws BGException {
        ContractGroup res = super.get(id);
        if (res != null) {
            return res;
        }
        // Default contract group
        final int COUNT = 64;
        if (id >= 0 && id < COUNT - 1) {
            final String title = "Группа " + String.format("%1$02d", id);
            final boolean enabled = false;
            res = new ContractGroup(id, title).setEnabled(enabled).setEditable(true).setComment("");
        }
        return res;
    }

    /**
     * Filters the stored rows only, keeping title order, so default groups never appear here.
     */
    public List<ContractGroup> getEnableGroupList() throws SQLException {
        List<ContractGroup> result = new ArrayList<ContractGroup>();

        List<ContractGroup> list = getGroupList(false);
        for (ContractGroup group : list) {
            if (group.isEnabled()) {
                result.add(group);
            }
        }

        return result;
    }

    public List<ContractGroup> getGroupList() throws SQLException {
        return getGroupList(true);
    }

    /**
     * Returns groups list.
     *
     * @param fillUnused
     *            fill empty (deleted) group ids by default (id, name)
     * @return list of groups
     * @throws SQLException if errors occur
     */
    public List<ContractGroup> getGroupList(boolean fillUnused) throws SQLException {
        // With fillUnused false the stored rows come back in title order; with true each row goes
        // into the slot of its id, empty slots get default groups (disabled and not editable,
        // unlike those of directoryItems), and the list is then sorted by ContractGroup's natural
        // ordering.
        List<ContractGroup> groupList = new ArrayList<ContractGroup>();
        // Slots 0 to 62, the ids updateImpl stores.
        ContractGroup[] tmp = new ContractGroup[63];

        String sql = "SELECT * FROM " + tableName + " ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ContractGroup group = new ContractGroup();
                    group.setId(rs.getInt("id"));
                    group.setTitle(rs.getString("title"));
                    group.setEnabled(rs.getBoolean("enable"));
                    group.setEditable(rs.getBoolean("editable"));
                    group.setComment(rs.getString("comment"));

                    if (fillUnused) {
                        tmp[group.getId()] = group;
                    } else {
                        groupList.add(group);
                    }
                }
            }
        }

        if (fillUnused) {
            // default group
            boolean enabled = false;
            String name = "Группа";
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i] == null) {
                    tmp[i] = new ContractGroup().setId(i)
                            .setTitle(name + " " + String.format("%1$02d", i))
                            .setEnabled(enabled)
                            .setEditable(false)
                            .setComment("");
                }
            }

            for (ContractGroup group : tmp) {
                if (group != null) {
                    groupList.add(group);
                }
            }

            // sort
            Collections.sort(groupList);
        }

        return groupList;
    }

    /**
     * Selects the stored groups whose id bit is set in gr; for example gr = 6 (binary 110) picks
     * groups 1 and 2. Default groups without a row are never returned.
     */
    public List<ContractGroup> getGroupList(long gr) throws SQLException {
        List<ContractGroup> result = new ArrayList<ContractGroup>();

        List<ContractGroup> list = getGroupList(false);

        for (ContractGroup group : list) {
            long bit = (((long) 1) << group.getId());
            if ((gr & bit) > 0) {
                result.add(group);
            }
        }

        return result;
    }

    /**
     * Counts contracts per group id by walking the bits of each distinct gr value from the lowest;
     * for example a row with gr = 5 and count 3 adds 3 to groups 0 and 2. Contracts with gr 0 add
     * nothing, and groups with no contracts get no key in the map.
     */
    public Map<Integer, Integer> getStatMap() throws SQLException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();

        String sql = "SELECT gr, COUNT(*) FROM contract GROUP BY gr";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long gr = rs.getLong(1);
                    int count = rs.getInt(2);

                    int groupId = 0;
                    while (gr > 0) {
                        if ((gr & 1) > 0) {
                            Integer oldCount = result.get(groupId);
                            if (oldCount == null) {
                                oldCount = 0;
                            }
                            oldCount += count;
                            result.put(groupId, oldCount);
                        }
                        // Shifting before groupId++ keeps groupId equal to the bit being tested;
                        // the loop ends once no higher bits remain.
                        gr = gr >> 1;
                        groupId++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true when no row with this id exists, so a default group counts as editable;
     * otherwise the stored flag.
     */
    public boolean isEditable(int id) throws SQLException {
        boolean result = true;

        String sql = "SELECT editable FROM " + tableName + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getBoolean(1);
                }
            }
        }

        return result;
    }
}
