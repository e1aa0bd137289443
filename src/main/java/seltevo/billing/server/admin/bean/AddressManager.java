/*
 * Reads the address directory through a JDBC connection held for the manager's lifetime.
 * searchHouseList fills a caller's SearchResult with one page of houses filtered by area, quarter,
 * street, house number and fraction. It can also join area, quarter and street rows and then, in a
 * second query, their cities and countries. getAddress builds an AddressStruct from a contract's
 * address parameter joined to the directory tables. Errors are printed rather than thrown, so
 * callers get partial or empty results.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class AddressManager {
    private Connection con = null;

    public AddressManager(Connection con) {
        this.con = con;
    }

    /**
     * Houses are appended to the list already held by searchResult, and the total match count is
     * written into its page. A null searchResult does nothing.
     */
    public void searchHouseList(SearchResult<AddressHouse> searchResult, int areaId, int quarterId, int streetId, String houseFrac, boolean loadInfo,
            boolean loadCityInfo, boolean loadCountryInfo) {
        if (searchResult != null) {
            Page page = searchResult.getPage();
            List<AddressHouse> list = searchResult.getList();
            try{
                // SQL_CALC_FOUND_ROWS is the MySQL modifier that keeps the row count as if there
                // were no LIMIT, and ServerUtils.foundRows is read right after this query for that
                // count.
                String query = "SELECT SQL_CALC_FOUND_ROWS * FROM address_house AS house ";

                if(loadInfo) {
                    query = query + " LEFT JOIN address_area AS area ON area.id=house.areaid";
                    query = query + " LEFT JOIN address_quarter AS quarter ON quarter.id=house.quarterid";
                    query = query + " LEFT JOIN address_street AS street ON street.id=house.street_id";
                }

                // "WHERE true" lets every filter be appended with AND, whether or not an earlier
                // one was added.
                query = query + " WHERE true";
                // Zero or negative ids leave their filter out, so all three at 0 search every
                // house.
                if(areaId > 0) query = query + " AND house.areaid=" + areaId;
                if(quarterId > 0) query = query + " AND house.quarterid=" + quarterId;
                if(streetId > 0) query = query + " AND house.street_id=" + streetId;

                // AddressUtils splits houseFrac into a number part and a fraction part; a number
                // that does not parse gives -1, which leaves the house filter out.
                int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
                if(house > -1) query = query + " AND house.house=" + house;

                String frac = AddressUtils.getHouseFrac(houseFrac);
                // The fraction is bound as a LIKE pattern, so any % or _ it contains acts as a
                // wildcard.
                if(!frac.isEmpty()) query = query + " AND house.frac LIKE ?";


                query = query + " ORDER BY house.house, house.frac" + Page.toSqlLimit(page);
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int index=1;

                    // index counts bound placeholders, and the fraction is the only one, added
                    // under the same condition as its placeholder.
                    if(!frac.isEmpty()) ps.setString(index++, frac);

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // Columns are read by alias-prefixed names such as "house.id"; a row
                            // whose read fails yields null and is skipped.
                            AddressHouse addressHouse = getAddressHouseData(rs, "house.");
                            if (addressHouse != null) {
                                // The area, quarter and street columns exist only when the joins
                                // were added, which is why these readers run only with loadInfo.
                                if(loadInfo) {
                                    addressHouse.setAddressArea(getAddressItemData(rs, "area."));
                                    addressHouse.setAddressQuarter(getAddressItemData(rs, "quarter."));
                                    addressHouse.setAddressStreet(getAddressItemData(rs, "street."));
                                }
                                list.add(addressHouse);
                            }
                        }
                    }
                    // The count is taken after the paged rows are read and before the city query
                    // below runs on the same connection.
                    Page.setRecordCount(page, ServerUtils.foundRows(con));
                }

                // City data is gathered only from items loaded above, so this flag has an effect
                // only together with loadInfo.
                if(loadCityInfo) {  //если стоит флаг loadCityInfo=true, то в адресе будет выводится полная информация, включая город, а если loadCountryInfo=true, то ещё и страну
                    // For each house, the city id comes from its street, else its quarter, else
                    // its area, and is appended as ", id". For example ids 4 and 7 give ", 4, 7",
                    // which substring(2) below trims to "4, 7".
                    String cityIds = "";
                    AddressItem addressItem = null;
                    for(AddressHouse addressHouse: list) {
                        addressItem = addressHouse.getAddressStreet();
                        if(addressItem != null) {
                            cityIds += ", " + addressItem.getCityId();
                        }else{
                            addressItem = addressHouse.getAddressQuarter();
                            if(addressItem != null) {
                                cityIds += ", " + addressItem.getCityId();
                            }else{
                                addressItem = addressHouse.getAddressArea();
                                if(addressItem != null) {
                                    cityIds += ", " + addressItem.getCityId();
                                }
                            }
                        }
                    }
                    // An empty string means no house had a loaded item, so the city query is
                    // skipped.
                    if(cityIds.length() > 0) {
                        Map<Integer, City> addressCityMap = new HashMap<>();
                        query = "SELECT * FROM address_city AS city ";
                        if(loadCountryInfo) {
                            query = query + " LEFT JOIN address_country AS country ON country.id=city.country_id";
                        }
                        query = query + " WHERE city.id IN ( " + cityIds.substring(2) + " )";
                        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                            City addressCity = null;
                            while (rs.next()) {
                                // getCityData returns null if a column read fails, and the country
                                // is attached only to a non-null city.
                                addressCity = getCityData(rs, "city.");
                                if(loadCountryInfo) {
                                    if(addressCity != null) addressCity.setCountry(getCountryData(rs, "country."));
                                }
                                addressCityMap.put(addressCity.getId(), addressCity);
                            }
                        }
                        // Each non-null item of a house gets the city looked up by its own city
                        // id, not only the item used above; an id missing from the map sets null.
                        for(AddressHouse addressHouse: list) {
                            addressItem = addressHouse.getAddressStreet();
                            if(addressItem != null) {
                                addressItem.setCity( addressCityMap.get( addressItem.getCityId() ) );
                            }
                            addressItem = addressHouse.getAddressQuarter();
                            if(addressItem != null) {
                                addressItem.setCity( addressCityMap.get( addressItem.getCityId() ) );
                            }
                            addressItem = addressHouse.getAddressArea();
                            if(addressItem != null) {
                                addressItem.setCity( addressCityMap.get( addressItem.getCityId() ) );
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends the search with whatever was already added; no exception
                // reaches the caller.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Возвращает адрес из адресного параметра договора
     */

    public AddressStruct getAddress(int contractId, int parameterId) {
        // Stays null when no parameter row matches the contract and parameter id, or when the
        // query fails.
        AddressStruct addressStruct = null;
        // The LEFT JOINs keep the parameter row even when its house id matches no house, leaving
        // the directory titles null.
        String query = "SELECT aarea.title, acity.title, params.comment, params.flat, " +
                " params.floor, ahouse.frac, ahouse.house, ahouse.box_index, params.pod, " +
                " aquarter.title, params.room, astreet.title, params.hid, params.address, " +
                " acountry.title FROM contract_parameter_type_2 as params" +
                " LEFT JOIN address_house as ahouse ON params.hid = ahouse.id" +
                " LEFT JOIN address_area as aarea ON ahouse.areaid = aarea.id" +
                " LEFT JOIN address_street as astreet ON ahouse.street_id = astreet.id" +
                " LEFT JOIN address_city as acity ON astreet.cityid = acity.id" +
                " LEFT JOIN address_quarter as aquarter ON ahouse.quarterid = aquarter.id" +
                " LEFT JOIN address_country as acountry ON acity.country_id = acountry.id" +
                " WHERE params.cid = ? AND params.pid = ?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Columns are read by position in select order, and floor and entrance values
                    // of "-1" are turned into empty strings.
                    addressStruct = new AddressStruct().setArea(rs.getString(1)).setCity(rs.getString(2))
                            .setComment(rs.getString(3)).setFlat(rs.getString(4))
                            .setFloor(rs.getString(5).equals("-1") ? "" : rs.getString(5)).setFrac(rs.getString(6)).setHouse(rs.getString(7))
                            .setIndex(rs.getString(8)).setPod(rs.getString(9).equals("-1") ? "" : rs.getString(9)).setQuarter(rs.getString(10))
                            .setRoom(rs.getString(11)).setStreet(rs.getString(12)).setHouseId(rs.getInt(13))
                            .setFullAddress(rs.getString(14)).setCountry(rs.getString(15));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return addressStruct;
    }

    /**
     * Builds the bean from columns named prefix plus field, e.g. "country." + "id"; any read
     * error, such as a missing column, returns null instead.
     */
    private Country getCountryData(ResultSet rs, String prefix) {
        Country country = new Country();
        try {
            country.setId(rs.getInt(prefix + "id"));
            country.setTitle(rs.getString(prefix + "title"));
        } catch (Exception e) {
            country = null;
        }
        return country;
    }

    private City getCityData(ResultSet rs, String prefix) {
        City city = new City();
        try {
            city.setId(rs.getInt(prefix + "id"));
            // country_id is what lets a joined country row be attached to this city.
            city.setCountryId(rs.getInt(prefix + "country_id"));
            city.setTitle(rs.getString(prefix + "title"));
        } catch (Exception e) {
            city = null;
        }
        return city;
    }

    /**
     * Area, quarter and street rows share this shape, so one reader serves all three with
     * different prefixes.
     */
    private AddressItem getAddressItemData(ResultSet rs, String prefix) {
        AddressItem addressItem = new AddressItem();
        try {
            addressItem.setId(rs.getInt(prefix + "id"));
            // cityid is the key searchHouseList uses to look up the item's city.
            addressItem.setCityId(rs.getInt(prefix + "cityid"));
            addressItem.setTitle(rs.getString(prefix + "title"));
        } catch (Exception e) {
            addressItem = null;
        }
        return addressItem;
    }

    /**
     * Any failed column read discards the whole house, and searchHouseList then skips the row.
     */
    private AddressHouse getAddressHouseData(ResultSet rs, String prefix) {
        AddressHouse addressHouse = new AddressHouse();
        try {
            addressHouse.setId(rs.getInt(prefix + "id"));
            addressHouse.setAreaId(rs.getInt(prefix + "areaid"));
            addressHouse.setQuarterId(rs.getInt(prefix + "quarterid"));
            addressHouse.setStreetId(rs.getInt(prefix + "street_id"));
            addressHouse.setHouse(rs.getInt(prefix + "house"));
            addressHouse.setFrac(rs.getString(prefix + "frac"));
            addressHouse.setComment(rs.getString(prefix + "comment"));
        } catch (Exception e) {
            addressHouse = null;
        }
        return addressHouse;
    }
}
