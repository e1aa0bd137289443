/*
 * Lists enabled installed components that have a non-empty pack_client in installed_modules,
 * ordered by title, for all components or for one name. Each row becomes a ModuleInfo. The
 * connection comes from the caller and is not closed here.
 */
package ru.seltevo.bgbilling.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Установленные компоненты с клиентской частью (installed_modules с pack_client).
 */
public class ScanUtils
{
    /**
     * Fields map to columns as follows: name holds title, packetName holds the name column, and
     * build holds version.
     */
    public static class ModuleInfo
    {
        public final String name;
        public final String packetName;
        public final String build;

        public ModuleInfo(String name, String packetName, String build)
        {
            this.name = name;
            this.packetName = packetName;
            this.build = build;
        }
    }

    private final Connection con;

    public ScanUtils(Connection con)
    {
        this.con = con;
    }

    /**
     * @param name имя компонента; null - все
     */
    public List<ModuleInfo> getModulesInfo(String name)
        throws BGException
    {
        List<ModuleInfo> result = new ArrayList<ModuleInfo>();
        // The name condition and its placeholder are added together and only when name is not
        // null, so parameter 1 exists exactly when it is set below.
        String query = "SELECT title, name, version FROM installed_modules WHERE enabled AND pack_client IS NOT NULL AND pack_client<>''"
            + (name != null ? " AND name=?" : "") + " ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            if (name != null)
            {
                ps.setString(1, name);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(new ModuleInfo(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
        }
        catch (SQLException e)
        {
            // SQL errors reach the caller wrapped in BGException.
            throw new BGException(e);
        }
        return result;
    }
}
