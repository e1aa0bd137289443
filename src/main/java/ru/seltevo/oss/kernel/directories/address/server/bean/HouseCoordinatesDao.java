package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;

/**
 * Each house has at most one coordinates row, keyed by house_id.
 */
public class HouseCoordinatesDao
    extends AbstractDaoConstant
{
    private static final String TABLE_NAME = "house_coordinates";

    public HouseCoordinatesDao( Connection con )
    {
        super( con );

    }

    /**
     * Получение объекта {@link HouseCoordinates} по id дома.
     * @param houseId - id дома.
     * @return {@link HouseCoordinates} или null, если дом не имеет указанных координат.
     * @throws SQLException
     */
    public HouseCoordinates getCoordinatesByHouseId(int houseId)
            throws SQLException
    {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE house_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, houseId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; when no row exists the method returns null.
                if (rs.next()) {
                    return new HouseCoordinates(rs.getInt("house_id"),
                            rs.getDouble("latitude"),
                            rs.getDouble("longitude"));
                }
            }
        }
        return null;
    }

    /**
     * Сохранение или обновление записи.
     * @param coordinates - Объект {@link HouseCoordinates}.
     * @throws SQLException
     */
    public void save(HouseCoordinates coordinates)
            throws SQLException
    {
        // The existence check and the write are separate statements, so two concurrent saves for
        // the same house can both choose INSERT.
        boolean isUpdate = isUpdate(coordinates.getHouseId());
        String prefix = (isUpdate) ? "UPDATE " : "INSERT INTO ";
        // Both forms use SET syntax so the parameter order stays fixed: latitude, longitude, then
        // house_id. The INSERT ... SET form is MySQL syntax.
        String query = prefix + TABLE_NAME + " SET latitude=?, longitude=?"
                + ((isUpdate) ? " WHERE house_id=?" : ", house_id=?");
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setDouble(1, coordinates.getLatitude());
            ps.setDouble(2, coordinates.getLongitude());
            ps.setInt(3, coordinates.getHouseId());
            ps.executeUpdate();
        }
    }

    /**
     * Проверка наличия записи в БД.
     * @param houseId - id дома.
     * @return true, если запись существует, false - если нет.
     * @throws SQLException
     */
    private boolean isUpdate(int houseId)
            throws SQLException
    {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE house_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, houseId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Удаление строки из БД.
     * @param houseId - id дома.
     * @throws SQLException
     */
    public void delete(int houseId)
            throws SQLException
    {
        // Deleting a house with no coordinates does nothing and raises no error.
        String query = "DELETE FROM " + TABLE_NAME + " WHERE house_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, houseId);
            ps.executeUpdate();
        }
    }
}
