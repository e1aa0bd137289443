/*
 * Stores domains, which form a tree in the "domain" table through their parentId column. Rows map
 * to Domain beans; updateImpl inserts new domains and updates existing ones. tree() loads every
 * domain sorted by title and links them into an in-memory tree under an empty root. move() uses
 * that tree to refuse moving a domain under one of its own descendants, then reparents all the
 * given domains in a single UPDATE. delete refuses a domain that has child domains or contracts.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class DomainDao extends AbstractDirectoryIdDao<Domain> {

    public DomainDao(Connection con) {
        super(con, "domain", 0);
    }

    @Override
    protected Domain getFromRS(ResultSet rs) throws SQLException, BGException {
        Domain result = new Domain();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    @Override
    protected void updateImpl(Domain b) throws BGException, SQLException {
        // A blank title is rejected before any statement is prepared.
        if (Utils.isBlankString(b.getTitle())) {
            throw new BGIllegalArgumentException();
        }

        PreparedStatement ps;
        // An id of zero or less marks a new domain. Parameters 1 to 3 are shared by both
        // statements, and the id is bound as the 4th only for UPDATE.
        if(b.getId() <= 0){
            ps = con.prepareStatement("INSERT INTO " + tableName + " (parentId, title, comment) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=?, title=?, comment=? WHERE id=?");
            ps.setInt(4, b.getId());
        }
        ps.setInt(1, b.getParentId());
        ps.setString(2, b.getTitle());
        ps.setString(3, b.getComment());

        ps.executeUpdate();
        if(b.getId() <= 0) {
            // The generated key is written back into the bean, so callers see the new id.
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public Domain getDirectoryItem(String title) throws Exception {
        return get("title=?", title);
    }

    public List<Domain> directoryItems() throws Exception {
        return list(null, "title");
    }

    public Domain tree() throws Exception {
        Domain root = new Domain();
        List<Domain> list = list(null, "title");
        // The fresh Domain acts as the container under which the top-level domains are linked.
        return (Domain) TreeUtils.tree(list, (Node) root);
    }

    /**
     * Перемещает список доменов. Осуществляет проверку на преемственность доменов.
     * @param newParentId new parent domain id
     * @param children domain id list
     * @throws BGException
     */
    public void move(int newParentId, Set<Integer> children) throws Exception {
        // A negative parent id, a null set or an empty set is rejected before the tree is loaded.
        if(newParentId < 0 || children == null || children.size() == 0){
            throw new BGIllegalArgumentException();
        }

        Domain root = tree();
        // For each moved domain, its own subtree is searched for the new parent. A hit means the
        // move would create a cycle: moving 5 under 7 fails when 7 lies below 5, and so does
        // moving 5 under itself.
        for(int id : children) {
            Domain child = find(root, id);
            if(find(child, newParentId) != null){
                throw new BGMessageException("Невозможно переместить домен в дочерний домен.");
            }
        }
        try {
            // All listed domains are reparented by one statement.
            PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString(children) + ")");
            ps.setInt(1, newParentId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e){
            throw new BGException(e);
        }
    }

    /**
     * Depth-first search that returns the first node with the given id, or null when the subtree
     * holds none.
     */
    private Domain find(Domain option, int id) {
        if(option.getId() == id){
            return option;
        }
        if(option.getChildren() != null) {
            for (Domain child : option.getChildren()) {
                Domain result = find(child, id);
                if(result != null){
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public int delete(int id) throws Exception {
        // Child domains are checked first, then contracts. Only when neither exists is the row
        // removed through the parent class.
        List<Domain> list = list("parentId=?", null, id);
        if(list != null && list.size() > 0){
            throw new BGMessageException("Невозможно удалить домен, содержащий дочерние домены.");
        }

        // LIMIT 1 is enough because only the existence of a contract matters.
        String query = "SELECT id FROM contract WHERE domainId=? LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);

            try(ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new BGMessageException(
                            "Невозможно удалить домен, к которому привязаны договоры.");
                }
            }
        }
        return super.delete(id);
    }
}
