/*
 * Maps rows of the web_notification table to WebNotification beans and back. setToPS binds the
 * eight data columns in one fixed order, and both the single-row update and the batch insert use
 * it. getFromRS reads the same columns back by name. The "actual" queries return notifications
 * whose validity window contains the current time.
 */
package ru.seltevo.bgbilling.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.bean.WebNotification;
import ru.seltevo.bgbilling.server.bean.WebNotificationState;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/** Dao для работы с данными уведомлений на сайте ЛК
 *
 * @see WebNotification
 */
public class WebNotificationDao extends AbstractIdDao<WebNotification>
{
    public WebNotificationDao(Connection con)
    {
        // Module id 0 is passed, since this table is not tied to a module.
        super(con, "web_notification", 0);
    }

    @Override
    protected WebNotification getFromRS(ResultSet rs) throws SQLException
    {
        // State is stored as an integer and turned back into the enum through define. Null
        // timestamps are converted to LocalDateTime values.
        return new WebNotification()
                .setState(WebNotificationState.define(rs.getInt("state")))
                .setContractId(rs.getInt("contract_id"))

                .setDeliveredTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("delivered_time")))

                .setResult(rs.getString("result"))
                .setNotificationId(rs.getInt("notification_id"))
                .setData(rs.getString("data"))

                .setActualDateFrom(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("actual_from")))
                .setActualDateTo(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("actual_to")))

                .setId(rs.getInt("id"));
    }

    @Override
    protected void updateImpl(WebNotification webNotification) throws SQLException
    {
        // The order of this list must match the binding order in setToPS.
        List<String> fields = Arrays.asList("state", "contract_id", "delivered_time", "result", "notification_id", "data", "actual_from", "actual_to");
        try (PreparedStatement ps = prepareStatement(webNotification, fields))
        {
            // setToPS returns 9 after binding eight values, and that next free index is handed on
            // to executeUpdate.
            int index = setToPS(ps, webNotification);
            executeUpdate(webNotification, index, ps);
        }
    }

    public void saveWebNotifications(List<WebNotification> webNotifications) throws SQLException
    {
        // An empty list returns without touching the database.
        if (Utils.isEmptyCollection(webNotifications))
            return;

        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + tableName + " (state, contract_id, delivered_time, result, notification_id, data, actual_from, actual_to)" +
                        " VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS))
        {
            for (WebNotification notification : webNotifications)
            {
                setToPS(ps, notification);
                ps.addBatch();
            }
            // All rows are sent to the database in a single batch.
            ps.executeBatch();

            try (ResultSet generatedKeys = ps.getGeneratedKeys())
            {
                // Generated keys are assigned in list order. If fewer keys come back than there
                // are notifications, the remaining beans keep their id.
                for (int i = 0; i < webNotifications.size(); i++)
                {
                    if (generatedKeys.next())
                        webNotifications.get(i).setId(generatedKeys.getInt(1));
                }
            }
        }
    }

    private int setToPS(PreparedStatement ps, WebNotification notification) throws SQLException
    {
        int index = 1;
        // The enum ordinal is stored, so reordering the WebNotificationState constants changes
        // what stored values mean.
        ps.setInt(index++, notification.getState().ordinal());
        ps.setInt(index++, notification.getContractId());

        // A missing time is bound as SQL NULL.
        ps.setTimestamp(index++, notification.getDeliveredTime() != null ? Timestamp.valueOf(notification.getDeliveredTime()) : null);

        ps.setString(index++, notification.getResult());
        ps.setInt(index++, notification.getNotificationId());
        ps.setString(index++, notification.getData());

        ps.setTimestamp(index++, notification.getActualDateFrom() != null ? Timestamp.valueOf(notification.getActualDateFrom()) : null);
        ps.setTimestamp(index++, notification.getActualDateTo() != null ? Timestamp.valueOf(notification.getActualDateTo()) : null);
        return index;
    }

    public List<WebNotification> getActualNotificationList() throws SQLException
    {
        // A notification is actual when actual_from is strictly before now and actual_to is either
        // null (open-ended) or after now.
        return list("actual_from<? AND (actual_to IS NULL OR actual_to>?)", "", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(LocalDateTime.now()));
    }

    public List<WebNotification> getActualNotificationListByIds(List<Integer> notificationIds) throws SQLException
    {
        // The ids are written into the SQL as text in the IN list, and the two placeholders both
        // take the current time.
        return list("id IN ("+ Utils.toString(notificationIds) + ") AND actual_from<? AND (actual_to IS NULL OR actual_to>?)", "", Timestamp.valueOf(LocalDateTime.now()), Timestamp.valueOf(LocalDateTime.now()));
    }
}
