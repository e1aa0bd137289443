/*
 * Serves the address directory of countries, cities, areas, streets, quarters and houses as a web
 * service. Single-item gets, updates, deletes and unfiltered lists of the first five types go
 * through in-memory Directory objects. Filtered searches, houses, extra parameters and the generic
 * entity methods go through DAOs. The generic methods, addressEntityDataGet,
 * addressEntityDataUpdate and addressEntityDataDelete, switch on AddressEntityType and merge core
 * fields with extra parameters configured under Setup keys starting with "address.". Updates
 * publish a modified event. Postal index lookup tries the street's own index, then a per-street
 * range parameter, then a single GetIndexPoint plugin.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CountryModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseCoordinatesDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Web service endpoint for AddressService. The container calls init once after construction, and
 * every Directory and DAO field stays null until it has run.
 */
@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService")
public class AddressServiceImpl
        extends AbstractService
        implements AddressService {

    /**
     * Directory views over the five top address types, fetched from the context in init. The get,
     * update, delete and unfiltered list methods read and write these rather than the DAOs.
     */
    private Directory<Country> countryDirectory;
    private Directory<City> cityDirectory;
    private Directory<Area> areaDirectory;
    private Directory<Street> streetDirectory;
    private Directory<Quarter> quarterDirectory;

    /**
     * DAOs created in init, each on the Connection returned by its own getConnection() call. They
     * serve filtered searches, house operations, extra address parameters and the generic entity
     * methods.
     */
    private AreaDao areaDao;
    private CountryDao countryDao;
    private CityDao cityDao;
    private StreetDao streetDao;
    private QuarterDao quarterDao;
    private HouseDao houseDao;
    private ParameterDao parameterDao;

    /**
     * Fills the Directory fields first and then creates one DAO per entity type plus parameterDao.
     * Any BGException thrown here propagates, so the service is left without its data sources.
     */
    @PostConstruct
    protected void init() throws BGException {
        countryDirectory = context.getDirectory(Country.class, 0);
        cityDirectory = context.getDirectory(City.class, 0);
        areaDirectory = context.getDirectory(Area.class, 0);
        streetDirectory = context.getDirectory(Street.class, 0);
        quarterDirectory = context.getDirectory(Quarter.class, 0);

        countryDao = new CountryDao(getConnection());
        cityDao = new CityDao(getConnection());
        areaDao = new AreaDao(getConnection());
        streetDao = new StreetDao(getConnection());
        quarterDao = new QuarterDao(getConnection());
        houseDao = new HouseDao(getConnection());
        parameterDao = new ParameterDao(getConnection());
    }


    /**
     * Single country by id, read from the directory rather than from countryDao.
     */
    public Country countryGet(int id) throws BGException {
        return tryReturn(() -> countryDirectory.getDirectoryItem(id));
    }

    /**
     * Chooses one of three sources. With no searchMode and no page, a blank title returns the
     * whole directory and any other title goes to countryDao.list(title). Otherwise countryDao
     * fills the paged result using a pattern from getMask, so title "Ru" with mode "start" is
     * searched as "Ru%".
     */
    public SearchResult<Country> searchCountryList(String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            final SearchResult<Country> searchResult = new SearchResult<>(page);
            // Supplying either a searchMode or a page switches to the pattern search, even for a
            // blank title. In that case getMask returns an empty pattern.
            if (searchMode == null && page == null) {
                if (Utils.isBlankString(title))
                    searchResult.setList(countryDirectory.directoryItems());
                else
                    searchResult.setList(countryDao.list(title));
            } else {
                countryDao.searchCountryList(
                        searchResult,
                        getMask(title, searchMode)
                );
            }
            return searchResult;
        });
    }

    /**
     * The id is read from the same object after updateDirectoryItem. Whatever id that call leaves
     * on the object is the one returned.
     */
    public int countryUpdate(Country country) throws BGException {
        return tryReturn(() -> {
            countryDirectory.updateDirectoryItem(country);
            return country.getId();
        });
    }

    public void countryDelete(int id) throws BGException {
        tryCall(() -> countryDirectory.deleteDirectoryItem(id));
    }

    /**
     * Single city by id, read from the city directory.
     */
    public City cityGet(int id) throws BGException {
        return tryReturn(() -> cityDirectory.getDirectoryItem(id));
    }

    /**
     * Same three-way choice as searchCountryList. A countryId of 0 or less together with a blank
     * title means no filter, so the full directory is returned.
     */
    public SearchResult<City> searchCityList(int countryId, String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            final SearchResult<City> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (countryId <= 0 && Utils.isBlankString(title))
                    searchResult.setList(cityDirectory.directoryItems());
                else
                    searchResult.setList(cityDao.list(countryId, title));
            } else {
                cityDao.searchCityList(
                        searchResult,
                        countryId,
                        getMask(title, searchMode)
                );
            }
            return searchResult;
        });
    }

    /**
     * Returns the id held by the city object after the directory update.
     */
    public int cityUpdate(City city) throws BGException {
        return tryReturn(() -> {
            cityDirectory.updateDirectoryItem(city);
            return city.getId();
        });
    }

    public void cityDelete(int id) throws BGException {
        tryCall(() -> cityDirectory.deleteDirectoryItem(id));
    }

    /**
     * Filters the cached directory list in memory. A countryId of 0 or less returns the list
     * unfiltered, and countryId 3 keeps only cities whose getCountryId() is 3.
     */
    public List<City> cityList(int countryId) throws BGException {
        return tryReturn(() -> {
            List<City> cities = cityDirectory.directoryItems();
            return countryId > 0 ? cities.stream().filter(a -> a.getCountryId() == countryId).toList() : cities;
        });
    }

    /**
     * Single area by id, read from the area directory.
     */
    public Area areaGet(int id) throws BGException {
        return tryReturn(() -> areaDirectory.getDirectoryItem(id));
    }

    /**
     * Same pattern as searchCityList, keyed by cityId. A cityId of 0 or less with a blank title
     * returns the whole area directory when neither mode nor page is given.
     */
    public SearchResult<Area> searchAreaList(int cityId, String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            final SearchResult<Area> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title))
                    searchResult.setList(areaDirectory.directoryItems());
                else
                    searchResult.setList(areaDao.list(cityId, title));
            } else {
                areaDao.searchAreaList(
                        searchResult,
                        cityId,
                        getMask(title, searchMode)
                );
            }
            return searchResult;
        });
    }

    /**
     * Returns the area id read after the directory update.
     */
    public int areaUpdate(Area area) throws BGException {
        return tryReturn(() -> {
            areaDirectory.updateDirectoryItem(area);
            return area.getId();
        });
    }

    public void areaDelete(final int id) throws BGException {
        tryCall(() -> areaDirectory.deleteDirectoryItem(id));
    }

    /**
     * Matches on getCity().getId(), so every cached area is expected to carry a city object. A
     * cityId of 0 or less returns the whole list.
     */
    public List<Area> areaList(int cityId) throws BGException {
        return tryReturn(() -> {
            List<Area> areas = areaDirectory.directoryItems();
            return cityId > 0 ? areas.stream().filter(a -> a.getCity().getId() == cityId).toList() : areas;
        });
    }

    /**
     * Single street by id, read from the street directory.
     */
    public Street streetGet(int id) throws BGException {
        return tryReturn(() -> streetDirectory.getDirectoryItem(id));
    }

    /**
     * Same three-way choice as the other search methods, with cityId as the parent filter and
     * streetDao as the filtered source.
     */
    public SearchResult<Street> searchStreetList(int cityId, String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            final SearchResult<Street> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title))
                    searchResult.setList(streetDirectory.directoryItems());
                else
                    searchResult.setList(streetDao.list(cityId, title));
            } else {
                streetDao.searchStreetList(
                        searchResult,
                        cityId,
                        getMask(title, searchMode)
                );
            }
            return searchResult;
        });
    }

    /**
     * Returns the full street directory only when no filter at all is given: cityId 0 or less,
     * blank title, blank cityTitle and no page. Any single filter, including a page alone, sends
     * the query to streetDao.search, which also receives the city title.
     */
    @Override
    public List<Street> streetSearch(int cityId, String title, String cityTitle, Page page) throws BGException {
        return tryReturn(() -> {
            if (cityId <= 0 && Utils.isBlankString(title) && Utils.isBlankString(cityTitle) && page == null) {
                return streetDirectory.directoryItems();
            }
            return streetDao.search(cityId, title, cityTitle, page);
        });
    }

    /**
     * Returns the street id read after the directory update.
     */
    public int streetUpdate(Street street) throws BGException {
        return tryReturn(() -> {
            streetDirectory.updateDirectoryItem(street);
            return street.getId();
        });
    }

    public void streetDelete(int id) throws BGException {
        tryCall(() -> streetDirectory.deleteDirectoryItem(id));
    }

    /**
     * In-memory filter of the cached street list by the street's city id. A cityId of 0 or less
     * returns every street.
     */
    public List<Street> streetList(int cityId) throws BGException {
        return tryReturn(() -> {
            List<Street> streets = streetDirectory.directoryItems();
            return cityId > 0 ? streets.stream().filter(a -> a.getCity().getId() == cityId).toList() : streets;
        });
    }

    /**
     * Single quarter by id, read from the quarter directory.
     */
    public Quarter quarterGet(int id) throws BGException {
        return tryReturn(() -> quarterDirectory.getDirectoryItem(id));
    }

    /**
     * Same pattern as searchStreetList, with quarterDao for the filtered and paged cases.
     */
    public SearchResult<Quarter> searchQuarterList(int cityId, String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            final SearchResult<Quarter> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title))
                    searchResult.setList(quarterDirectory.directoryItems());
                else
                    searchResult.setList(quarterDao.list(cityId, title));
            } else {
                quarterDao.searchQuarterList(
                        searchResult,
                        cityId,
                        getMask(title, searchMode)
                );
            }
            return searchResult;
        });
    }

    /**
     * Returns the quarter id read after the directory update.
     */
    public int quarterUpdate(Quarter quarter) throws BGException {
        return tryReturn(() -> {
            quarterDirectory.updateDirectoryItem(quarter);
            return quarter.getId();
        });
    }

    /**
     * Any exception from the directory delete is wrapped into a BGException that carries the
     * original as its cause.
     */
    public void quarterDelete(final int id) throws BGException {
        try {
            quarterDirectory.deleteDirectoryItem(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Keeps quarters whose city id equals cityId. A cityId of 0 or less returns the cached list
     * unfiltered.
     */
    public List<Quarter> quarterList(int cityId) throws BGException {
        return tryReturn(() -> {
            List<Quarter> quarters = quarterDirectory.directoryItems();
            return cityId > 0 ? quarters.stream().filter(a -> a.getCity().getId() == cityId).toList() : quarters;
        });
    }

    /**
     * Resolves a postal index in stages and stops at the first non-empty value: the street's own
     * index, then the street's boxIndexRange parameter matched against the house, then a single
     * GetIndexPoint plugin. Returns null for streetId -1, for a house number below 1, or when no
     * stage answers.
     */
    public String postIndexGet(int streetId, String houseAndFrac, int house, String frac) throws BGException {
        if (streetId == -1)
            return null;

        // A street-level index overrides everything else, so the house arguments are not even
        // parsed when it is set.
        String index = streetDao.getPostIndex(streetId);
        if (!Utils.isEmptyString(index))
            return index;

        // Parses the combined string only when no positive house number was passed. Leading digits
        // become the number, and everything from the first non-digit replaces frac, so "12A" gives
        // house 12 and frac "A". When the string has no non-digit, the passed frac is kept.
        if (houseAndFrac != null && house <= 0) {
            // Split the combined string into house number and fraction
            final StringBuilder str = new StringBuilder();
            for (int i = 0; i < houseAndFrac.length(); i++) {
                final char ch = houseAndFrac.charAt(i);
                if (!Character.isDigit(ch)) {
                    frac = houseAndFrac.substring(i);
                    break;
                }
                str.append(ch);
            }
            house = Utils.parseInt(str.toString(), -1);
        }

        // Ищем по интегральным диапазонам домов для улицы
        if (house < 1)
            return null;

        // Диапазоны индексов, разделённые точкой с запятой
        String boxIndexRange = parameterDao.getAddressParam("address_street", streetId, "boxIndexRange");
        // The parameter holds ';'-separated entries of the form index:houses. The index must be
        // exactly six digits, and houses is a comma list of "*", an exact house with fraction, or
        // a range "from-to" or "from-". Entries are checked in order, so
        // "123456:1-10,12B;654321:*" gives 123456 for house 5 or 12B and 654321 for house 11.
        if (!Utils.isEmptyString(boxIndexRange)) {
            for (String tokens : boxIndexRange.split(";")) {
                String[] indexData = tokens.split(":");
                // Entries without exactly one colon, or whose index is not six digits, are skipped
                // silently and the next entry is tried.
                if (indexData.length != 2 || !indexData[0].matches("^\\d{6}$")) {
                    // не корректный формат диапазона почтовых индексов
                    continue;
                }

                for (String houseToken : indexData[1].split(",")) {
                    // "*" matches any house. Otherwise the token must equal the number followed by
                    // frac exactly, and the comparison is case-sensitive, so token "12b" does not
                    // match house 12 with frac "B".
                    if ("*".equals(houseToken) || houseToken.equals(String.valueOf(house).concat(frac != null ? frac : "")))
                        return indexData[0];

                    // Range tokens need digits before the dash; the upper bound is optional.
                    if (houseToken.matches("^\\d+\\-(\\d+)?$")) {
                        // Формат диапазона
                        String[] range = houseToken.split("-");

                        int rangeStart = Utils.parseInt(range[0], -1);
                        // An open-ended token such as "20-" splits into one element because
                        // trailing empty strings are dropped, so rangeStop stays -1.
                        int rangeStop = range.length > 1 ? Utils.parseInt(range[1], -1) : -1;

                        // A bound of -1 means unbounded and a parsed bound of 0 never matches.
                        // Ranges ignore frac, so "10-20" matches houses 10 to 20 inclusive,
                        // including 15B, and "20-" matches 20 and above.
                        if ((rangeStart == -1 || (rangeStart > 0 && rangeStart <= house))
                                && (rangeStop == -1 || (rangeStop > 0 && house <= rangeStop))) {
                            return indexData[0];
                        }
                    }
                }
            }
        }

        // Ищем с помощью плагина, если он есть
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);
        // More than one registered GetIndexPoint is reported as an error instead of choosing one.
        // With none registered, the method ends with null.
        if (points.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;
        if (points.size() == 1) {
            finder = points.iterator().next();
        }

        if (finder != null) {
            // The plugin receives a fresh getConnection() together with the parsed house and frac.
            // An empty answer falls through to null.
            index = finder.getIndex(getConnection(), streetId, house, frac);
            if (!Utils.isEmptyString(index))
                return index;
        }

        return null;
    }

    /**
     * Reads straight from houseDao without the tryReturn wrapper used by the directory getters.
     */
    public House houseGet(int id) throws BGException {
        return houseDao.get(id);
    }

    /**
     * The Setup value under "address." plus the house type lists parameter ids. "floorRange" and
     * "entranceRange" fill dedicated fields of HouseData. Every other id becomes a KeyValue whose
     * key is the id's ".title" setting, empty when unset, and whose value is the stored parameter,
     * empty when missing.
     */
    @Override
    public HouseData houseDataGet(int id) throws BGException {
        HouseData houseData = new HouseData(houseDao.get(id));
        Setup setup = Setup.getSetup();
        String paramString = "address." + AddressEntityType.HOUSE.getType();
        List<String> paramList = Utils.toList(setup.get(paramString, null));
        // Stored values come from parameterDao for this house id. Stored ids that the setting does
        // not list are never returned.
        Map<String, String> paramMap = parameterDao.getAddressParams(AddressEntityType.HOUSE.getTableName(), id);
        List<KeyValue> configParams = new ArrayList<>();
        for (String str : paramList) {
            if ("floorRange".equals(str)) {
                houseData.setFloorRange(paramMap.getOrDefault(str, ""));
            } else if ("entranceRange".equals(str)) {
                houseData.setEntranceRange(paramMap.getOrDefault(str, ""));
            } else {
                configParams.add(new KeyValue(setup.get(paramString + "." + str + ".title", ""), paramMap.getOrDefault(str, "")));
            }
        }
        houseData.setParams(configParams);

        return houseData;
    }

    /**
     * Direct pass-through to houseDao.list with the filters in the same order.
     */
    public List<House> houseList(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
        return houseDao.list(cityId, areaId, streetId, quarterId, house, frac, page);
    }

    /**
     * The house string is split by the entity AddressUtils helpers, and an unparsable number
     * becomes -1. This method takes quarterId before streetId, while houseDao.list takes streetId
     * before quarterId, so the call swaps them back.
     */
    public SearchResult<House> searchHouseList(int cityId, int areaId, int quarterId, int streetId, String houseAndFrac, Page page) throws BGException {

        final int house = Utils.parseInt(ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.getHouse(houseAndFrac), -1);
        final String frac = ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.getHouseFrac(houseAndFrac);

        // The same page object is set on the result and passed to the DAO.
        SearchResult<House> searchResult = new SearchResult<>();
        searchResult.setPage(page);
        searchResult.setList(
                houseDao.list(cityId, areaId, streetId, quarterId, house, frac, page)
        );
        return searchResult;
    }

    /**
     * Any exception from houseDao.update is wrapped in a BGException. The returned id is read from
     * the house object after the update.
     */
    @Override
    public int houseUpdate(House house) throws BGException {
        try {
            houseDao.update(house);
            return house.getId();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Wraps DAO failures in BGException. Dependent records are not checked here, unlike in
     * addressEntityDataDelete.
     */
    public void houseDelete(final int id) throws BGException {
        try {
            houseDao.delete(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Builds formatted address strings for one attribute. The entry with key "0" and the default
     * format comes first, then one entry per applicable item of the ';'-separated setting
     * "addrs.format.list". A "cp" item applies only when it equals "cp" plus the spec attribute id
     * and the entity is not an object parameter; "op" items mirror this for contract parameters;
     * other items always apply. For spec attribute 7, list "cp7;op7;full" and a contract
     * parameter, the keys are 0, cp7 and full.
     */
    @Override
    public List<KeyValue> addressFormat(EntityAttrAddress attrAddress, EntityType entityType) throws BGException {
        List<KeyValue> result = new ArrayList<>();
        Setup setup = context.getSetup();
        ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils addressUtils = new ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils(context);
        // The format key on attrAddress is changed before every getAddress call, so afterwards the
        // caller's object holds the last applied item's key, or "0".
        House house = houseGet(attrAddress.getHouseId());
        attrAddress.setFormatKey("0");
        result.add(new KeyValue("0", addressUtils.getAddress(setup, house, attrAddress)));
        String sortOrder = setup.get("addrs.format.list", null);
        if (sortOrder != null) {
            // Only the whole setting is trimmed, not each item, so spaces around ';' become part
            // of the item names and stop them from matching.
            String[] sortOrderValues = sortOrder.trim().split(";");
            String cp = "cp" + attrAddress.getEntitySpecAttrId();
            String op = "op" + attrAddress.getEntitySpecAttrId();
            for (String item : sortOrderValues) {
                if (item.startsWith("cp") && (entityType == EntityType.OBJECT_PARAMETER || !item.equals(cp)))
                    continue;
                if (item.startsWith("op") && (entityType == EntityType.CONTRACT_PARAMETER || !item.equals(op)))
                    continue;

                attrAddress.setFormatKey(item);
                String title = house != null ? addressUtils.getAddress(setup, house, attrAddress) : "";
                result.add(new KeyValue(item, title));
            }
        }

        return result;
    }

    /**
     * Create search mask from search conditions.
     *
     * @param searchText search text.
     * @param searchMode search mode.
     * @return search mask.
     */
    private String getMask(String searchText, String searchMode) {
        // A null mode behaves like "subs" and wraps both sides, so "Len" becomes "%Len%". Mode
        // "start" gives "Len%", "end" gives "%Len", and any other mode gives the bare text. Null
        // or empty text always gives an empty string.
        StringBuilder mask = new StringBuilder();
        if (searchText != null && !searchText.isEmpty()) {
            if (searchMode == null || "subs".equals(searchMode) || "end".equals(searchMode)) {
                mask.append('%');
            }
            mask.append(searchText);
            if (searchMode == null || "subs".equals(searchMode) || "start".equals(searchMode)) {
                mask.append('%');
            }
        }
        return mask.toString();
    }

    /**
     * Like postIndexGet but without the boxIndexRange stage: the street index first, then the
     * single plugin. It returns an empty string instead of null when streetId is -1 or nothing is
     * found.
     */
    @Override
    public String houseIndexGet(int streetId, String houseAndFrac, int house, String frac) throws BGException, BGMessageException {
        if (streetId == -1)
            return "";

        String index = streetDao.getPostIndex(streetId);
        if (!Utils.isEmptyString(index))
            return index;

        // The same one-plugin rule as postIndexGet: two or more registered GetIndexPoint
        // implementations raise a BGMessageException.
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);
        if (points.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;
        if (points.size() == 1) {
            finder = points.iterator().next();
        }

        if (finder != null) {
            int houseNumber = -1;
            String houseFrac = null;
            // The combined string is parsed whenever it is given, but its parts fill only the
            // arguments the caller left out: a positive house and a non-null frac take priority.
            // With house 0, frac null and "7/1", the plugin gets house 7 and frac "/1".
            if (houseAndFrac != null) {
                final StringBuilder str = new StringBuilder();
                for (int i = 0; i < houseAndFrac.length(); i++) {
                    final char ch = houseAndFrac.charAt(i);
                    if (!Character.isDigit(ch)) {
                        houseFrac = houseAndFrac.substring(i);
                        break;
                    }
                    str.append(ch);
                }
                // Unlike postIndexGet, an empty digit part defaults to 0 here. The plugin is still
                // called even when the resulting house is 0 or below.
                houseNumber = Utils.parseInt(str.toString(), 0);
            }
            house = house > 0 ? house : houseNumber;
            frac = frac != null ? frac : houseFrac;
            index = finder.getIndex(getConnection(), streetId, house, frac);
            if (!Utils.isEmptyString(index))
                return index;
        }

        return "";
    }

    /**
     * Rejects a null type, a null list or a record id below 1 with BGIllegalArgumentException.
     * Each pair is written on its own; a failing write is only logged, and the remaining pairs
     * still run, so the caller sees no error for a partial write.
     */
    public void extraParamsUpdate(AddressEntityType addressEntityType, int recordId, List<KeyValue> params) throws BGException, BGMessageException {
        if (addressEntityType == null || recordId < 1 || params == null) {
            throw new BGIllegalArgumentException();
        }
        String tableId = addressEntityType.getTableName();
        params.forEach(a -> {
            try {
                parameterDao.updateAddressParams(tableId, recordId, a.getKey(), a.getValue());
            } catch (Exception ex) {
                logError(ex);
            }
        });
    }

    /**
     * Предоставляет данные из всех источников
     */
    public AddressEntityData addressEntityDataGet(AddressEntityType addressEntityType, int recordId) throws BGException {
        // A null type fails at once with NullPointerException. For the five named types, the DAO
        // record supplies the title, prefix and suffix when it is an IdTitle or an
        // AddressPrefixSuffix. For HOUSE, the value of getHouseFrac becomes the title, and the
        // core fields are stored as named entity parameters.
        Objects.requireNonNull(addressEntityType);

        AddressEntityData addressEntityData = new AddressEntityData();
        addressEntityData.setAddressEntityType(addressEntityType);
        addressEntityData.setRecordId(recordId);

        Object title = null;

        switch (addressEntityType) {
            case COUNTRY -> {
                title = countryDao.get(recordId);
            }
            case CITY -> {
                title = cityDao.get(recordId);
            }
            case STREET -> {
                title = streetDao.get(recordId);
            }
            case AREA -> {
                title = areaDao.get(recordId);
            }
            case QUARTER -> {
                title = quarterDao.get(recordId);
            }
            case HOUSE -> {
                // A found house must carry both an area and a quarter object, because their ids
                // are read without null checks. A missing house leaves the title unset and adds no
                // entity parameters.
                House house = houseDao.get(recordId);
                if (house != null) {
                    title = new IdTitle(0, house.getHouseFrac());
                    addressEntityData.addEntityParameter("postIndex", house.getPostIndex());
                    addressEntityData.addEntityParameter("areaId", String.valueOf(house.getArea().getId()));
                    addressEntityData.addEntityParameter("quarterId", String.valueOf(house.getQuarter().getId()));
                    addressEntityData.addEntityParameter("amount", String.valueOf(house.getAmount()));
                    addressEntityData.addEntityParameter("podCount", String.valueOf(house.getPodCount()));
                    addressEntityData.addEntityParameter("comment", house.getComment());

                    // координаты
                    HouseCoordinates coordinates = getCoordinatesByHouse(recordId);
                    // Only coordinates already stored are used. The external lookup in
                    // searchCoordinatesByHouseId is not triggered here, so a house without a
                    // stored row gets no latitude or longitude parameters.
                    if (coordinates != null) {
                        addressEntityData.addEntityParameter("latitude", String.valueOf(coordinates.getLatitude()));
                        addressEntityData.addEntityParameter("longitude", String.valueOf(coordinates.getLongitude()));
                    }
                }
            }
            default -> {
            }
        }
        // A title of any other type, including null from a missing record, leaves the data's title
        // untouched. Null parts of a matching object become empty strings.
        if (title instanceof IdTitle idTitle) {
            addressEntityData.setTitle(idTitle.getTitle() != null ? idTitle.getTitle() : "");
        }

        if (title instanceof AddressPrefixSuffix prefixSuffix) {
            addressEntityData.setTitlePrefix(prefixSuffix.getTitlePrefix() != null ? prefixSuffix.getTitlePrefix() : "");
            addressEntityData.setTitleSuffix(prefixSuffix.getTitleSuffix() != null ? prefixSuffix.getTitleSuffix() : "");

        }

        // дополнительные параметры
        loadAddressEntityParams(addressEntityData);

        return addressEntityData;
    }

    /**
     * Дополнительные доступные параметры
     */
    private void loadAddressEntityParams(AddressEntityData addressEntityData) {
        // For each id listed under "address." plus the type, reads the id's ".title" and ".type"
        // settings and its stored value, empty when missing. Each parameter is appended to the
        // list returned by getConfigParams, so entries already in that list are kept.
        Setup setup = Setup.getSetup();
        AddressEntityType entityType = addressEntityData.getAddressEntityType();
        String paramString = "address." + entityType.getType();
        List<String> paramList = Utils.toList(setup.get(paramString, null));
        Map<String, String> paramMap = parameterDao.getAddressParams(entityType.getTableName(), addressEntityData.getRecordId());
        List<AddressEntityParam> configParams = addressEntityData.getConfigParams();
        for (String str : paramList) {
            AddressEntityParam param = new AddressEntityParam()
                    .setId(str)
                    .setTitle(setup.get(paramString + "." + str + ".title", null))
                    .setType(setup.get(paramString + "." + str + ".type", null))
                    .setValue(paramMap.getOrDefault(str, ""));
            configParams.add(param);
        }

        // Houses always get an entranceRange parameter. When the setting does not list it, one is
        // added with a built-in default title and type "string", unless the matching ".title" or
        // ".type" setting overrides them.
        if (addressEntityData.getAddressEntityType() == AddressEntityType.HOUSE &&
                paramList.stream().filter(a -> a.equals("entranceRange")).findFirst().isEmpty()) {
            AddressEntityParam param = new AddressEntityParam()
                    .setId("entranceRange")
                    .setTitle(setup.get(paramString + ".entranceRange.title", "Диапазон подъездов"))
                    .setType(setup.get(paramString + ".entranceRange.type", "string"))
                    .setValue(paramMap.getOrDefault("entranceRange", ""));
            configParams.add(param);
        }
    }

    /**
     * Обновление всех источников данных
     */
    public void addressEntityDataUpdate(AddressEntityData addressEntityData) throws BGException {
        // Saves one entity by its type. A record id above 0 loads the existing record and copies
        // it with from(); otherwise a new object is created under getParentId(). The title fields
        // are overwritten, the DAO saves, the id read back is written into the data, the extra
        // parameters are stored under that id, and a modified event with the old object, null for
        // a new record, and the new one is published. A null entity type throws inside the try and
        // so surfaces as BGException.
        Objects.requireNonNull(addressEntityData);
        try {
            Setup setup = Setup.getSetup();
            switch (addressEntityData.getAddressEntityType()) {
                case COUNTRY -> {
                    Country oldCountry = null;
                    Country newCountry = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldCountry = countryDao.get(addressEntityData.getRecordId());
                        newCountry = Country.from(oldCountry);
                    } else {
                        newCountry = new Country();
                    }
                    newCountry.setTitle(addressEntityData.getTitle());

                    countryDao.update(newCountry);
                    // The record id is set before updateAddressParams. This way a new record's
                    // parameters are stored under the id read after the save rather than the 0 or
                    // negative id that came in.
                    addressEntityData.setRecordId(newCountry.getId());
                    updateAddressParams(addressEntityData, parameterDao);
                    EventProcessor.getInstance().publish(
                            new CountryModifiedEvent(0, userId, oldCountry, newCountry));
                }
                case CITY -> {
                    City oldCity = null;
                    City newCity = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldCity = cityDao.get(addressEntityData.getRecordId());
                        newCity = City.from(oldCity);
                    } else {
                        newCity = new City().setCountryId(addressEntityData.getParentId());
                    }
                    // Cities always get position index 1 and null prefix or suffix become empty
                    // strings. Areas and quarters below pass prefix and suffix through unmasked.
                    newCity
                            .setPositionIndex(1)
                            .setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""))
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));

                    cityDao.update(newCity);
                    addressEntityData.setRecordId(newCity.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new CityModifiedEvent(0, userId, oldCity, newCity));

                    // After the event, the entity-side AddressUtils hook is called with the saved
                    // id. Streets, areas and quarters do the same with their own hooks; countries
                    // and houses have no hook call.
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressCity(
                            setup,
                            newCity.getId()
                    );
                }
                case STREET -> {
                    Street oldStreet = null;
                    Street newStreet = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldStreet = streetDao.get(addressEntityData.getRecordId());
                        newStreet = Street.from(oldStreet);
                    } else {
                        newStreet = new Street()
                                .setCityId(addressEntityData.getParentId());
                    }

                    newStreet
                            .setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""))
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));
                    streetDao.update(newStreet);
                    addressEntityData.setRecordId(newStreet.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new StreetModifiedEvent(0, userId, oldStreet, newStreet));

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressStreet(
                            setup,
                            newStreet.getId()
                    );
                }
                case AREA -> {
                    Area oldArea = null;
                    Area newArea = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldArea = areaDao.get(addressEntityData.getRecordId());
                        newArea = Area.from(oldArea);
                    } else {
                        newArea = new Area().setCityId(addressEntityData.getParentId());
                    }

                    newArea
                            .setTitlePrefix(addressEntityData.getTitlePrefix())
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(addressEntityData.getTitleSuffix());

                    areaDao.update(newArea);
                    addressEntityData.setRecordId(newArea.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new AreaModifiedEvent(0, userId, oldArea, newArea));

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressArea(
                            setup,
                            newArea.getId()
                    );
                }
                case QUARTER -> {
                    Quarter oldQuarter = null;
                    Quarter newQuarter = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldQuarter = quarterDao.get(addressEntityData.getRecordId());
                        newQuarter = Quarter.from(oldQuarter);
                    } else {
                        newQuarter = new Quarter().setCityId(addressEntityData.getParentId());
                    }
                    newQuarter
                            .setTitlePrefix(addressEntityData.getTitlePrefix())
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(addressEntityData.getTitleSuffix());

                    quarterDao.update(newQuarter);
                    addressEntityData.setRecordId(newQuarter.getId());
                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new QuarterModifiedEvent(0, userId, oldQuarter, newQuarter));

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressQuarter(
                            setup,
                            newQuarter.getId()
                    );
                }
                // A new house is attached to the street given by getParentId(). Its title goes
                // through setHouseAndFrac, numeric parameters that do not parse become 0, and
                // cityId uses the one-argument parseInt.
                case HOUSE -> {
                    House oldHouse = null;
                    House newHouse = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldHouse = houseDao.get(addressEntityData.getRecordId());
                        newHouse = House.from(oldHouse);
                    } else {
                        newHouse = new House()
                                .setStreet(new IdTitle().setId(addressEntityData.getParentId()));
                    }

                    int areaId = Utils.parseInt(addressEntityData.getEntityParameter("areaId"), 0);
                    int quarterId = Utils.parseInt(addressEntityData.getEntityParameter("quarterId"), 0);
                    newHouse
                            .setHouseAndFrac(addressEntityData.getTitle())
                            .setPostIndex(addressEntityData.getEntityParameter("postIndex"))
                            .setAmount(Utils.parseInt(addressEntityData.getEntityParameter("amount"), 0))
                            .setPodCount(Utils.parseInt(addressEntityData.getEntityParameter("podCount"), 0))
                            .setArea(new IdTitle().setId(areaId))
                            .setQuarter(new IdTitle().setId(quarterId))
                            .setComment(addressEntityData.getEntityParameter("comment"))
                            .setCityId(Utils.parseInt(addressEntityData.getEntityParameter("cityId")));
                    houseDao.update(newHouse);
                    addressEntityData.setRecordId(newHouse.getId());

                    // сохранение координат
                    double latitude = Utils.parseDouble(addressEntityData.getEntityParameter("latitude"), 0.0);
                    double longitude = Utils.parseDouble(addressEntityData.getEntityParameter("longitude"), 0.0);
                    // Coordinates are written only when both values are above zero. Missing or
                    // unparsable values become 0.0, and nothing is written for them or for values
                    // at or below zero. saveCoordinates receives the record id already set on the
                    // data.
                    if (latitude > 0 && longitude > 0) {
                        saveCoordinates(new HouseCoordinates(addressEntityData.getRecordId(), latitude, longitude));
                    }

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new HouseModifiedEvent(0, userId, oldHouse, newHouse));
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Сохраняет дополнительные параметры адресной сущности
     */
    private void updateAddressParams(AddressEntityData addressEntityData, ParameterDao parameterDao) throws BGException {
        // Writes every config parameter of the data, empty values included, under its type's table
        // name and current record id. The caller must therefore set the record id first.
        for (AddressEntityParam param : addressEntityData.getConfigParams()) {
            parameterDao.updateAddressParams(
                    addressEntityData.getAddressEntityType().getTableName(),
                    addressEntityData.getRecordId(),
                    param.getId(),
                    param.getValue()
            );
        }
    }

    /**
     * Удаление с учетом зависимых сущностей
     */
    public void addressEntityDataDelete(AddressEntityType addressEntityType, int recordId) throws BGException, BGMessageException {
        // A parent type is deleted only when nothing depends on it. A country checks its cities; a
        // city checks areas, then quarters, then streets; streets, areas and quarters check their
        // houses. Extra parameters are removed before the row itself. HOUSE reaches the empty
        // default branch and is not deleted. The BGMessageException for a blocked delete is caught
        // by the surrounding try and rewrapped in BGException.
        try {
            switch (addressEntityType) {
                case COUNTRY -> {
                    if (cityDao.countryCityCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.");

                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    countryDao.delete(recordId);
                }
                case CITY -> {
                    if (areaDao.cityAreaCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть районы, использующие этот параметр. Удалите сначала их.");

                    if (quarterDao.cityQuarterCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть кварталы, использующие этот параметр. Удалите сначала их.");

                    if (streetDao.cityStreetCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть улицы, использующие этот параметр. Удалите сначала их.");

                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    cityDao.delete(recordId);
                }
                case STREET -> {
                    if (houseDao.streetHouseCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");

                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    streetDao.delete(recordId);
                }
                case AREA -> {
                    if (houseDao.areaHouseCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");

                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    areaDao.delete(recordId);
                }
                case QUARTER -> {
                    if (houseDao.quarterHouseCount(recordId) > 0)
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");

                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    quarterDao.delete(recordId);
                }
                default -> {
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * mode is an entity type code and id the parent record the data is imported under. Ids below 1
     * and unknown codes return without doing anything. Cities import under the column
     * "country_id"; streets, areas and quarters under "cityid"; houses go through importHouseData
     * into "address_house". Exceptions from the helpers propagate unwrapped.
     */
    public void addressImport(final int mode, final int id, final String data) throws BGException, BGMessageException {
        if (id < 1)
            return;

        Optional<AddressEntityType> addressEntityType = AddressEntityType.getAddressEntityTypeByCode(mode);
        if (addressEntityType.isEmpty())
            return;

        Connection con = getConnection();
        switch (addressEntityType.get()) {
            case CITY:
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(
                        con,
                        addressEntityType.get(),
                        "country_id",
                        id,
                        data
                );
                break;
            case STREET:
            case AREA:
            case QUARTER:
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(
                        con,
                        addressEntityType.get(),
                        "cityid",
                        id,
                        data
                );
                break;
            case HOUSE:
                ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importHouseData(
                        con,
                        "address_house",
                        id,
                        data
                );
                break;
            default:
                break;
        }
    }

    /**
     * Предоставляет коллекцию объектов адресного справочника в зависимости от типа
     */
    public List<IdTitle> addressEntityItems(AddressEntityType addressEntityType, int parentId)
            throws BGException, BGMessageException {
        // Lists child items as IdTitle. Countries ignore parentId, while cities, streets, areas
        // and quarters are filtered by it through the DAO's list(int). HOUSE and any other type
        // give an empty list.
        Objects.requireNonNull(addressEntityType);
        return tryReturn(() -> switch (addressEntityType) {
            case COUNTRY -> countryDao.directoryItems().stream().map(IdTitle::toIdTitle).toList();
            case CITY -> cityDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
            case STREET -> streetDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
            case AREA -> areaDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
            case QUARTER -> quarterDao.list(parentId).stream().map(IdTitle::toIdTitle).toList();
            default -> new ArrayList<>();
        });
    }

    /**
     * True when the module cache holds an installed module with this id.
     * searchCoordinatesByHouseId looks up the same id.
     */
    public boolean checkGarPluginInstalled() throws BGException, BGMessageException {
        return ModuleCache.getInstance().getInstalledModule("ru.seltevo.bgbilling.plugins.gar") != null;
    }

    /**
     * Checks the input before writing. A house id of 0 or less, or a latitude or longitude of 0 or
     * less, raises a BGMessageException. Valid coordinates are saved by a new HouseCoordinatesDao
     * on a fresh getConnection().
     */
    public void saveCoordinates(HouseCoordinates houseCoordinates) throws BGException {
        if (houseCoordinates.getHouseId() <= 0) {
            throw new BGMessageException("Не указан id дома для сохранения координат");
        }
        if (houseCoordinates.getLatitude() <= 0 || houseCoordinates.getLongitude() <= 0) {
            throw new BGMessageException("Не корректно указаны или отсутствуют координаты для houseId=" + houseCoordinates.getHouseId());
        }
        tryCall(() -> new HouseCoordinatesDao(getConnection()).save(houseCoordinates));
    }

    /**
     * Returns the stored row for the house; a null result means nothing is stored.
     */
    public HouseCoordinates getCoordinatesByHouse(int houseId) throws BGException {
        return tryReturn(() -> new HouseCoordinatesDao(getConnection()).getCoordinatesByHouseId(houseId));
    }

    /**
     * Returns stored coordinates when they exist. Otherwise it asks the installed module's service
     * through reflection, saves the answer and returns it. When the module is not installed, a
     * BGException is thrown.
     */
    public HouseCoordinates searchCoordinatesByHouseId(int houseId) throws BGException {
        HouseCoordinates coordinates = getCoordinatesByHouse(houseId);

        if (coordinates != null) {
            return coordinates;
        }

        BGInstalledModule garPlugin = ModuleCache.getInstance().getInstalledModule("ru.seltevo.bgbilling.plugins.gar");
        if (garPlugin == null) {
            throw new BGException("Не установлен плагин ГАР");
        }

        try {
            Class<?> garService = Class.forName("ru.seltevo.bgbilling.plugins.gar.common.service.GarService");
            // getService receives the interface class loaded by name and the module's id. The
            // method is then looked up on the implementation's runtime class by name with a single
            // int parameter, and its result must be a JSON string.
            Object garServiceImpl = context.getService(garService, garPlugin.getId());
            Method m = garServiceImpl.getClass().getMethod("getCoordinatesByAddress", int.class);

            String result = (String) m.invoke(garServiceImpl, houseId);
            JSONObject json = new JSONObject(result);
            // A missing field in the JSON reply gives 0, which saveCoordinates rejects as
            // non-positive.
            coordinates = new HouseCoordinates(houseId, json.optDouble("latitude", 0.0), json.optDouble("longitude", 0.0));
            // Saving before returning means a later call finds the stored row and does not query
            // the service again.
            saveCoordinates(coordinates);
            return coordinates;
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the invoked method is unwrapped, and only its message is
            // passed on in the new BGException.
            throw new BGException(ite.getTargetException().getMessage());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new BGException(e);
        }
    }
}
