/*
 * Reads and writes houses in the address_house table over the JDBC connection kept by
 * AbstractAddressDao, which also supplies tableName and the shared get, list, update and
 * getEntityCount helpers. getFromRS maps only the house's own columns, while getHouse adds
 * country, city, area, street and quarter titles taken from the LEFT JOIN queries in get(int) and
 * list. updateImpl validates the bean, looks for an existing row by id or by street, number and
 * fraction, then issues one UPDATE or INSERT and writes a new id back to the bean. list and
 * searchHouseList build filtered, paged queries with SQL_CALC_FOUND_ROWS and then store the total
 * row count in the Page.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class HouseDao extends AbstractAddressDao<House> {

    public HouseDao(Connection con) {
        // The table name given here becomes tableName, which every query in this class
        // concatenates into its SQL.
        super(con, "address_house");
    }

    @Override
    protected House newBean() {
        return new House();
    }

    @Override
    protected House getFromRS(ResultSet rs) throws SQLException {
        // Area, quarter and street come back as IdTitle objects holding only an id, and country
        // and city are left unset, so this suits queries that select address_house columns alone.
        return new House()
                .setId(rs.getInt("id"))
                .setArea(new IdTitle().setId(rs.getInt("areaid")))
                .setQuarter(new IdTitle().setId(rs.getInt("quarterid")))
                .setStreet(new IdTitle().setId(rs.getInt("street_id")))
                .setHouse(rs.getInt("house"))
                .setFrac(rs.getString("frac"))
                .setPostIndex(rs.getString("box_index"))
                .setAmount(rs.getInt("amount"))
                .setPodCount(rs.getInt("pod_count"))
                .setComment(rs.getString("comment"));
    }

    private House getHouse(ResultSet rs) throws SQLException {
        // Needs a result set from the joined queries, because it reads labels such as
        // "country.title"; the titles are set on the same IdTitle objects that getFromRS created.
        House house = getFromRS(rs)
                .setCountry(new IdTitle(rs.getInt("country.id"), rs.getString("country.title")))
                .setCity(new IdTitle(rs.getInt("city.id"), rs.getString("city.title")));

        house.getArea().setTitle(rs.getString("area.title"));
        house.getStreet().setTitle(rs.getString("street.title"));
        house.getQuarter().setTitle(rs.getString("quarter.title"));

        return house;
    }

    @Override
    protected void updateImpl(House house)
            throws BGException, SQLException {

        // A missing street maps to -1 and is rejected along with any negative street id, so a
        // house is never saved without a street.
        if (house.optStreet().map(street -> street.getId()).orElse(-1) < 0) {
            throw new BGException("house.street.id < 0");
        }
        if (house.getHouse() < 0 || house.getAmount() == -1) {
            throw new BGException("house.getHouse() < 0");
        }
        if (house.getAmount() < 0) {
            throw new BGException("house.getAmount() < 0");
        }

        // houseId ends as the id of an existing row: for a positive bean id, that row's id if it
        // exists; otherwise the id of a house with the same street, number and fraction; 0 when
        // nothing is found.
        int houseId = 0;

        if (house.getId() > 0) {
            House curHouse = get(house.getId());
            if (curHouse != null) {
                houseId = curHouse.getId();
            }
        } else {
            houseId = get(house.getStreet().getId(), house.getHouse(), house.getFrac());
        }

        // For a positive bean id the found id always equals it, so this fires only on the lookup
        // path: a new house (id 0) matching stored house 17 gives 0 != 17 and is rejected as a
        // duplicate.
        if (houseId > 0 && house.getId() != houseId) {
            throw new BGMessageException("Дом уже имеется");
        }

        // A positive bean id with no stored row leaves houseId at 0, so that house is inserted
        // under the caller's id instead of being updated.
        boolean update = houseId > 0;

        // Uses MySQL's INSERT ... SET form, so both statements share one SET list; e.g. a new
        // house with id 0 gets nine placeholders, while an insert under an explicit id or an
        // update adds a tenth, either ", id=?" or " WHERE id=?".
        String query = (update ? "UPDATE" : "INSERT INTO") + " " + tableName +
                " SET areaid=?, quarterid=?, street_id=?, house=?, frac=?, box_index=?, amount=?, comment=?, pod_count=?" +
                (!update && house.getId() > 0 ? ", id=?" : "") +
                (update ? " WHERE id=?" : "");

        try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            // Binding order must follow the SET list exactly; the two id branches below are
            // exclusive, so at most one tenth value is bound.
            int index = 1;

            ps.setInt(index++, house.getArea().getId());
            ps.setInt(index++, house.getQuarter().getId());
            ps.setInt(index++, house.getStreet().getId());
            ps.setInt(index++, house.getHouse());
            ps.setString(index++, house.getFrac());
            ps.setString(index++, house.getPostIndex());
            ps.setInt(index++, house.getAmount());
            ps.setString(index++, house.getComment());
            ps.setInt(index++, house.getPodCount());
            if (!update && house.getId() > 0) {
                ps.setInt(index++, house.getId());
            }
            if (update){
                ps.setInt(index++, house.getId());
            }
            ps.executeUpdate();

            if (!update) {
                // Also runs for an insert under an explicit id, so the bean's id is set from
                // whatever ServerUtils.lastInsertId reads from the statement.
                house.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public House get(int id)
            throws BGException {

        House house = null;

        // City and country are reached through the street row, so a house whose street is missing
        // comes back with null titles and 0 ids for city and country.
        String query = "SELECT SQL_CALC_FOUND_ROWS house.*, country.id, country.title, city.id, city.title, area.title, street.title, quarter.title" +
                " FROM " + tableName + " as house " +
                        "LEFT JOIN address_street as street ON street.id=house.street_id " +
                        "LEFT JOIN address_area as area ON area.id=house.areaid " +
                        "LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid " +
                        "LEFT JOIN address_city AS city ON city.id=street.cityid " +
                        "LEFT JOIN address_country AS country ON country.id=city.country_id " +
                " WHERE house.id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    house = getHouse(rs);
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        // Null when no row has this id.
        return house;
    }

    public House get(String houseFrac, int streetId)
            throws BGException {

        // The casts require getHouseAndFrac to return the house number as an Integer at index 0
        // and the fraction as a String at index 1.
        Object[] hf = House.getHouseAndFrac(houseFrac);

        return super.get("street_id=? AND house=? AND frac=?",
                streetId, (int) hf[0], (String) hf[1]);
    }

    /**
     * Returns the id of the first matching row, or 0 when none match; used by updateImpl to detect
     * duplicates.
     */
    private int get(int streetId, int house, String frac) throws SQLException {
        int index = 1;
        int houseId = 0;

        StringBuffer query = new StringBuffer();
        query.append("SELECT id FROM " + tableName + " WHERE street_id=? AND house=?");

        // A fraction starting with "/" also matches the same text without the slash, e.g. "/2"
        // matches stored "/2" or "2"; the check below must test the same condition so the
        // placeholder count agrees.
        if (frac.startsWith("/")) {
            query.append(" AND ( frac=? OR frac=? )");
        } else {
            query.append(" AND frac=? ");
        }

        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            ps.setInt(index++, streetId);
            ps.setInt(index++, house);
            ps.setString(index++, frac);

            if (frac.startsWith("/")) {
                ps.setString(index++, frac.substring(1));
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    houseId = rs.getInt(1);
                }
            }
        }

        return houseId;
    }

    public List<House> list(
            int cityId,
            int areaId,
            int streetId,
            int quarterId,
            int house,
            String frac,
            Page page)
            throws BGException {

        List<House> result = new ArrayList<>();

        // A filter is used only for a positive id; a house number of 0 still counts as a filter,
        // and only a negative number turns it off.
        boolean useCity = cityId > 0;
        boolean useStreet = streetId > 0;
        boolean useArea = areaId > 0;
        boolean useQuarter = quarterId > 0;
        boolean useHouse = house >= 0;
        boolean useFrac = Utils.notBlankString(frac);

        // "WHERE true" lets each active filter be appended with AND; the appended order (street,
        // city, area, quarter, house, fraction) must match the binding order below.
        String query = "SELECT SQL_CALC_FOUND_ROWS house.*, country.id, country.title, city.id, city.title, area.title, street.title, quarter.title" +
                " FROM " + tableName + " as house " +
                    "LEFT JOIN address_area as area ON area.id=house.areaid " +
                    "LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid " +
                    "LEFT JOIN address_street as street ON street.id=house.street_id " +
                    "LEFT JOIN address_city AS city ON city.id=street.cityid " +
                    "LEFT JOIN address_country AS country ON country.id=city.country_id " +
                " WHERE true " +
                (useStreet ? "AND house.street_id=? " : "") +
                (useCity ? "AND street.cityid=? " : "") +
                (useArea ? "AND house.areaid=? " : "") +
                (useQuarter ? "AND house.quarterid=? " : "") +
                (useHouse ? "AND house.house=? " : "") +
                (useFrac ? "AND (house.frac=? OR house.frac=?) " : "") +
                "ORDER BY country.title, city.title, area.title, quarter.title, street.title, house.house, house.frac" +
                Page.toSqlLimit(page);

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            if (useStreet) {
                ps.setInt(index++, streetId);
            }
            if (useCity) {
                ps.setInt(index++, cityId);
            }
            if (useArea) {
                ps.setInt(index++, areaId);
            }
            if (useQuarter) {
                ps.setInt(index++, quarterId);
            }
            if (useHouse) {
                ps.setInt(index++, house);
            }
            if (useFrac) {
                ps.setString(index++, frac);
                // The second value drops a leading slash only when digits follow: "/3" also
                // matches "3", while for "/3a" or "3" both placeholders get the same text.
                ps.setString(index++, frac.matches("^/[0-9]+$") ? frac.substring(1) : frac);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getHouse(rs));
                }

                // ServerUtils.foundRows reads the count from the SQL_CALC_FOUND_ROWS query on the
                // same connection, so it has to run before any other query on con.
                Page.setRecordCount(page, ServerUtils.foundRows(con));
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * Does nothing when searchResult is null; matches are appended to the result's own list, and
     * its Page receives the total count.
     */
    public void searchHouseList(SearchResult<House> searchResult, int areaId, int quarterId, int streetId, String houseFrac)
            throws BGException {

        if (searchResult != null) {

            Page page = searchResult.getPage();
            List<House> list = searchResult.getList();
            // The house number is parsed from the combined text and becomes -1 when it cannot be
            // parsed, which drops the number filter.
            int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
            String frac = AddressUtils.getHouseFrac(houseFrac);

            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " AS house"
                    + " WHERE true"
                    + (areaId > 0 ? " AND house.areaid=?" : "")
                    + (quarterId > 0 ? " AND house.quarterid=?" : "")
                    + (streetId > 0 ? " AND house.street_id=?" : "")
                    + (house > -1 ? " AND house.house=?" : "")
                    + (!frac.isEmpty() ? " AND house.frac LIKE ?" : "")
                    + " ORDER BY house.house, house.frac"
                    + Page.toSqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                if (areaId > 0) {
                    ps.setInt(index++, areaId);
                }
                if (quarterId > 0) {
                    ps.setInt(index++, quarterId);
                }
                if (streetId > 0) {
                    ps.setInt(index++, streetId);
                }
                if (house > -1) {
                    ps.setInt(index++, house);
                }
                if (!frac.isEmpty()) {
                    ps.setString(index++, frac);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Only the house's own columns are selected, so rows are mapped with
                        // getFromRS and carry no titles, country or city.
                        list.add(getFromRS(rs));
                    }
                }

                Page.setRecordCount(page, ServerUtils.foundRows(con));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    @Override
    public House getDirectoryItem(String title)
            throws Exception {
        // Matches the given title against the house column through the base class's conditional
        // get.
        return super.get("house=?", new Object[] {title});
    }

    public List<House> directoryItems()
            throws Exception {
        return super.list(null, "house", new Object[] {});
    }

    @Override
    public void update(House house)
            throws BGException, SQLException {
        super.update(house);
    }

    public int streetHouseCount(int streetId)
            throws BGException {
        // Counts houses whose street_id equals the given id, using the base class's
        // getEntityCount.
        return getEntityCount(streetId, "street_id");
    }

    public int areaHouseCount(int areaId)
            throws BGException {
        return getEntityCount(areaId, "areaid");
    }

    public int quarterHouseCount(int quarterId)
            throws BGException {
        return getEntityCount(quarterId, "quarterid");
    }
}
