/*
 * Reads and writes MQEvent rows in the publish_event table through the id-based DAO base class,
 * which builds beans with getFromRS and saves them with updateImpl. The data column holds the
 * bean's JSON form.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class MQEventDao extends AbstractIdDao<MQEvent> {

    public MQEventDao(Connection con) {
        super(con, "publish_event");
    }

    public SearchResult<MQEvent> searchMQEventList(Page page) throws SQLException {
        SearchResult<MQEvent> searchResult = new SearchResult<>(page);
        searchResult.setList(list("", "title"));
        return searchResult;
    }

    @Override
    protected MQEvent getFromRS(ResultSet rs) throws SQLException {
        MQEvent mqEvent = new MQEvent();
        mqEvent.setId(rs.getInt("id"));
        mqEvent.setTitle(rs.getString("title"));
        String str = rs.getString("data");
        // A null or empty data column becomes "{}", so the bean never receives null or an empty
        // string.
        mqEvent.setData(Optional.ofNullable(str).filter(s -> !s.isEmpty()).orElse("{}"));
        return mqEvent;
    }

    @Override
    protected void updateImpl(MQEvent mqEvent) throws SQLException {
        Objects.requireNonNull(mqEvent);
        // A positive id marks an existing row; this flag is handed to the base helpers that build
        // the command text and the id condition.
        boolean update = mqEvent.getId() > 0;
        String query = sqlCommandAndTable(update) + " SET title=?, data=?" + sqlWhereId(update);
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, mqEvent.getTitle());
            ps.setString(index++, mqEvent.toJson().toString());
            // After the two parameters index is 3, the next free position, and executeUpdate
            // receives it along with the bean.
            executeUpdate(mqEvent, index, ps);
        }
    }
}
