/*
 * Reads and searches streets in the "address_street" table, on top of AbstractCityItemDao. The
 * class supplies its bean factory and row mapping and adds a post index lookup, a per-city count
 * and a full list sorted by title. Title search joins each street to its city and country and
 * filters with LIKE, one clause per word of the title. The callback search hands its row mapping
 * to the parent class.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

public class StreetDao extends AbstractCityItemDao<Street> {

    public StreetDao(Connection con) {
        super(con, "address_street");
    }

    @Override
    protected Street newBean() {
        return new Street();
    }

    /**
     * Возвращает почтовый индекс улицы
     *
     * @param streetId идентификатор улицы
     */
    public String getPostIndex(int streetId) throws BGException {
        String index = null;
        // Returns null both when no street has this id and when its p_index column is null.
        String query = "SELECT p_index FROM "+tableName+" WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, streetId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    index = rs.getString(1);
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return index;
    }

    public List<Street> search(int cityId, String title, String cityTitle, Page page) throws Exception {
        // cityId only takes effect in this branch; the joined query below filters by the two
        // titles alone.
        if (Utils.isBlankString(title) && Utils.isBlankString(cityTitle)) {
            return list(cityId, title);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT address_street.*, city.title as cityTitle, CONCAT(city.title, ', ', address_street.title) as tt, country.*, city.* FROM " + tableName + " ");
        sb.append(" LEFT JOIN address_city as city ON city.id=address_street.cityid");
        sb.append(" LEFT JOIN address_country as country ON country.id=city.country_id");
        // "WHERE true" lets each optional filter be appended with a leading AND, whichever of them
        // are present.
        sb.append(" WHERE true");

        if (!Utils.isBlankString(cityTitle)) {
            sb.append(" AND city.title LIKE ?");
        }

        // The title is split on runs of whitespace, so "Lenin  ave" gives ["Lenin", "ave"] and
        // each word must appear somewhere in the street title.
        String[] args = Utils.notBlankString(title) ? title.trim().split("\\s+") : new String[0];
        if (Utils.notBlankString(title)) {
            // One LIKE clause per word: two words append " AND address_street.title LIKE ?" twice.
            sb.append(" AND address_street.title LIKE ?".repeat(args.length));
        }
        sb.append(" ORDER BY address_street.title").append(Page.toSqlLimit(page));

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            // Placeholders are bound in the order the clauses were appended: the city title first,
            // then each title word.
            int idx = 0;

            if (!Utils.isBlankString(cityTitle)) {
                ++idx;
                ps.setString(idx, "%" + cityTitle + "%");
            }

            if (Utils.notBlankString(title)) {
                for (int i=0; i<args.length; i++) {
                    if (args[i].length() > 0) {
                        ++idx;
                        // Wrapping the word in % matches it anywhere in the title, e.g. "len"
                        // matches "Lenina".
                        ps.setString(idx, "%" + args[i] + "%");
                    }
                }
            }

            List<Street> result = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
            return result;
        }
    }

    @Override
    public List<Street> directoryItems() throws Exception {
        // The column is qualified with the table name so the sort refers to the street title.
        return super.list(null, tableName+".title");
    }

    @SuppressWarnings("unchecked")
    public void searchStreetList(SearchResult<Street> searchResult, int cityId, String streetMask) {
        if(searchResult != null) {
            // A row the mapper fails on is logged and passed to the parent as null.
            super.searchStreetList(searchResult, cityId, streetMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logError(ex);
                }
                return null;
            });
        }
    }

    public int cityStreetCount(int cityId) throws BGException {
        // Counts the rows whose cityid column equals cityId.
        return getEntityCount(cityId, "cityid");
    }

}
