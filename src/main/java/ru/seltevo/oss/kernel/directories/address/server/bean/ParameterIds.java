/*
 * Collects the positive ids of one address's levels, keyed by table name, as input for
 * ParameterDao.getAddressParams. Setters skip zero and negative ids, so the map holds only the
 * levels that were set, and the getters unbox the map value, throwing NullPointerException for a
 * level that is absent. from builds the set from a House, leaving the region unset.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;

public class ParameterIds {

    /**
     * Keys are TableName table names, which ParameterDao binds directly as
     * address_config.table_id.
     */
    private Map<String, Integer> ids = new HashMap<>();

    public int getCountryId() {
        return ids.get(TableName.COUNTRY.getTableName());
    }

    public int getRegionId() {
        return ids.get(TableName.REGION.getTableName());
    }

    public int getCityId() {
        return ids.get(TableName.CITY.getTableName());
    }

    public int getStreetId() {
        return ids.get(TableName.STREET.getTableName());
    }

    public int getAreaId() {
        return ids.get(TableName.AREA.getTableName());
    }

    public int getQuarterId() {
        return ids.get(TableName.QUARTER.getTableName());
    }

    public int getHouseId() {
        return ids.get(TableName.HOUSE.getTableName());
    }

    public int getCount() {
        return ids.size();
    }

    public Map<String, Integer> getIds() {
        // Returns the map itself, so changes made through it change this object.
        return ids;
    }

    public ParameterIds setCountryId(int countryId) {
        if (countryId > 0) {
            ids.put(TableName.COUNTRY.getTableName(), countryId);
        }
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setRegionId(int regionId) {
        if (regionId > 0) {
            ids.put(TableName.REGION.getTableName(), regionId);
        }
    }

    public ParameterIds setCityId(int cityId) {
        if (cityId > 0) {
            ids.put(TableName.CITY.getTableName(), cityId);
        }
        return this;
    }

    public ParameterIds setStreetId(int streetId) {
        if (streetId > 0) {
            ids.put(TableName.STREET.getTableName(), streetId);
        }
        return this;
    }

    public ParameterIds setAreaId(int areaId) {
        if (areaId > 0) {
            ids.put(TableName.AREA.getTableName(), areaId);
        }
        return this;
    }

    public ParameterIds setQuarterId(int quarterId) {
        if (quarterId > 0) {
            ids.put(TableName.QUARTER.getTableName(), quarterId);
        }
        return this;
    }

    public ParameterIds setHouseId(int houseId) {
        if (houseId > 0) {
            ids.put(TableName.HOUSE.getTableName(), houseId);
        }
        return this;
    }

    /**
     * Each of the house's country, city, street, area and quarter must be non-null, since getId is
     * called on each; ids of 0 or less are simply left out.
     */
    public static ParameterIds from(House house) {
        return new ParameterIds()
                .setCountryId(house.getCountry().getId())
                .setCityId(house.getCity().getId())
                .setStreetId(house.getStreet().getId())
                .setAreaId(house.getArea().getId())
                .setQuarterId(house.getQuarter().getId())
                .setHouseId(house.getId());
    }

    /**
     * Each constant holds the table name used both as a map key here and as a table_id value in
     * address_config.
     */
    enum TableName {
        COUNTRY("address_country"),
        REGION("address_region"),
        CITY("address_city"),
        STREET("address_street"),
        AREA("address_area"),
        QUARTER("address_quarter"),
        HOUSE("address_house");

        private String tableName;

        TableName(String tableName) {
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }
    }
}
