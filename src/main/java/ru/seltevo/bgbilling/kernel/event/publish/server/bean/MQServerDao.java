/*
 * Loads and saves MQServer rows in publish_event_server through the id-based DAO base class, which
 * uses getFromRS to build beans and updateImpl to write them. The data column keeps the bean's
 * JSON and reads back as "{}" when null or empty.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class MQServerDao extends AbstractIdDao<MQServer> {
    public MQServerDao(Connection con) {
        super(con, "publish_event_server");
    }

    public SearchResult<MQServer> searchMQServerList(Page page) throws SQLException {
        SearchResult<MQServer> searchResult = new SearchResult<>(page);
        searchResult.setList(list("", "title"));
        return searchResult;
    }

    @Override
    protected MQServer getFromRS(ResultSet rs) throws SQLException {
        MQServer result = new MQServer();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        String str = rs.getString("data");
        result.setData(Optional.ofNullable(str).filter(s -> !s.isEmpty()).orElse("{}"));
        return result;
    }

    @Override
    protected void updateImpl(MQServer mqServer) throws SQLException {
        // This field list and the setString calls below share one order: title first, then data.
        List<String> fields = Arrays.asList("title", "data");
        try (PreparedStatement ps = prepareStatement(mqServer, fields)) {
            int index = 1;
            ps.setString(index++, mqServer.getTitle());
            ps.setString(index++, mqServer.toJson().toString());
            // index is 3 here, the first position after the two fields, and is passed on for the
            // base class to continue from.
            executeUpdate(mqServer, index, ps);
        }
    }
}
