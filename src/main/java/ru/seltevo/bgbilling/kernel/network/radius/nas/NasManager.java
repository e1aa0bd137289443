/*
 * Reads NAS card records from the module's own table nas_<moduleId> over a connection supplied at
 * construction, turning each row into a NasDialup through getNasFromRs. getNasById returns one
 * card, and getNasList returns all cards, or only those whose validity range covers a date.
 * setNasConfig then builds a card's text configuration from nas_config_<moduleId>, taking the
 * group configs first and the card's own config last. It stores the result on the card both as
 * Preferences and as a raw string. Errors are logged, not thrown, so callers see null, a partial
 * list or an unchanged card.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Обьект-менеджер операций загрузки параметров карточек NAS.
 */
public class NasManager
{
    /**
     * Shared by every query; no method here closes it, so the caller keeps ownership and must keep
     * it open while calling.
     */
    private Connection con;
    /**
     * Appended to table names, so each module reads its own tables; for example, 3 gives nas_3 and
     * nas_config_3.
     */
    private int moduleId;

    private static Logger log = LogManager.getLogger();

    public NasManager(Connection con, int moduleId)
    {
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Загрузка данных карточки NAS по идентификатору.
     */
    public NasDialup getNasById(int id)
    {
        NasDialup result = null;
        final String query = "SELECT * FROM nas_" + moduleId + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query);)
        {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery();)
            {
                // If several rows share the id, each one overwrites result and the last wins; with
                // no rows, result stays null.
                while (rs.next())
                {
                    result = getNasFromRs(rs);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a column-mapping error, is only logged, so the caller gets
            // null just as for a missing id.
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Загрузка списка данных карточек NAS, дата их действия включает date.
     */
    public List<NasDialup> getNasList(Calendar date)
    {
        List<NasDialup> result = new ArrayList<>();
        StringBuffer query = new StringBuffer("SELECT * FROM nas_");
        query.append(moduleId);
        // With a null date, no WHERE clause is added and every row of the table is returned.
        if (date != null)
        {
            // Each end of the validity range counts as open when its column is NULL, and both ends
            // are inclusive; the four placeholders all receive the same date.
            query.append(" WHERE (( date1 IS NULL) OR ( ? IS NULL ) OR (date1 <= ? ) )");
            query.append(" AND ( (date2 IS NULL) OR ( ? IS NULL ) OR (date2 >= ? ) ) ");
        }

        try (PreparedStatement ps = con.prepareStatement(query.toString());)
        {
            if (date != null)
            {
                // The same converted date is bound to all four placeholders in the order they
                // appear in the two conditions.
                Date dt = TimeUtils.convertCalendarToSqlDate(date);
                ps.setDate(1, dt);
                ps.setDate(2, dt);
                ps.setDate(3, dt);
                ps.setDate(4, dt);
            }

            try (ResultSet rs = ps.executeQuery();)
            {
                while (rs.next())
                {
                    result.add(getNasFromRs(rs));
                }
            }
        }
        catch (Exception e)
        {
            // Rows added before a failure stay in the list, so an error can yield a partial result
            // rather than an empty one.
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Установка свойств карточки NAS.
     * 
     * @throws SQLException
     */
    private NasDialup getNasFromRs(ResultSet rs) throws SQLException
    {
        // Columns are read by name; ipaddr is read as a long, and common_config_id is kept as a
        // raw string that setNasConfig later turns into a list of ids.
        NasDialup nas = new NasDialup();
        nas.setId(rs.getInt("id"));
        nas.setIpAddr(rs.getLong("ipaddr"));
        nas.setIdentifier(rs.getString("identifier"));
        nas.setVendor(rs.getInt("vendor"));
        nas.setSecret(rs.getString("secret"));
        nas.setConfigId(rs.getInt("config_id"));
        nas.setCommonConfigIds(rs.getString("common_config_id"));
        nas.setScript(rs.getString("script"));
        return nas;
    }

    /**
     * Загрузка текстовых данных конфигурации модуля NAS.
     */
    public void setNasConfig(NasDialup nas)
    {
        // A negative module or config id stops the load before any query, leaving the card's
        // config fields unset.
        if (moduleId < 0 || nas.getConfigId() < 0)
        {
            log.error("Error in NAS.loadConfig() mid < 0 or configId < 0");
            return;
        }

        // Each piece found is preceded by CRLF, so the assembled text starts with CRLF whenever
        // anything was loaded.
        StringBuilder setupString = new StringBuilder(150);
        final String query = "SELECT config FROM nas_config_" + moduleId + " WHERE id=?";
        // One prepared statement serves both the group lookups and the card's own lookup; only the
        // parameter is rebound before each run.
        try (PreparedStatement ps = con.prepareStatement(query);)
        {
            //Сначала к конфига для NAS прибавляем конфиг группы оборудования
            for (Integer id : Utils.toIntegerList(nas.getCommonConfigIds()))
            {
                // Missing ids and rows with a NULL config are skipped silently. For common ids 2
                // and 5 and config id 7, the text becomes CRLF cfg2 CRLF cfg5 CRLF cfg7.
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery();)
                {
                    if (rs.next() && rs.getString(1) != null)
                    {
                        setupString.append("\r\n");
                        setupString.append(rs.getString(1));
                    }
                }
            }

            // The card's own config is appended after all group configs.
            ps.setInt(1, nas.getConfigId());
            try (ResultSet rs = ps.executeQuery();)
            {
                if (rs.next() && rs.getString(1) != null)
                {
                    setupString.append("\r\n");
                    setupString.append(rs.getString(1));
                }
            }
            // The same text is parsed into Preferences using CRLF as the line separator and is
            // also kept verbatim.
            nas.setConfig(new Preferences(setupString.toString(), "\r\n"));
            nas.setConfigString(setupString.toString());
        }
        catch (Exception ex)
        {
            // A failure here leaves both config fields unset, even if some pieces were already
            // read.
            log.error(ex.getMessage(), ex);
        }
    }
}
