/*
 * Web service contract for the address directory, published with Jakarta XML Web Services and with
 * every parameter named by WebParam. It covers countries, cities within a country, areas, streets
 * and quarters within a city, and houses, with get, paged search, update and delete for each
 * level. It also covers post index lookup, address formatting, extra parameters and data per
 * element type, import, and house coordinates. Every method declares BGException, and some also
 * declare BGMessageException.
 */
package ru.seltevo.oss.kernel.directories.address.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface AddressService
{
    /**
     * The names given in WebParam are part of the published message format, so renaming one
     * changes what clients must send, even if the Java parameter stays the same.
     */
    public Country countryGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * searchMode is passed as a free-form string, and results come back wrapped in SearchResult
     * and bounded by the Page argument.
     */
    public SearchResult<Country> searchCountryList( @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page ) throws BGException;

    public int countryUpdate( @WebParam(name = "country") Country country ) throws BGException;

    public void countryDelete( @WebParam(name = "id") int id ) throws BGException;

    public City cityGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * City search is scoped by countryId in addition to the title filter, search mode and paging
     * used for countries.
     */
    public SearchResult<City> searchCityList( @WebParam(name = "countryId") int countryId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page ) throws BGException;

    public int cityUpdate( @WebParam(name = "city") City city ) throws BGException;

    public void cityDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Returns a plain List and takes no Page, unlike searchCityList.
     */
    public List<City> cityList( @WebParam(name = "countryId") int countryId ) throws BGException;

    public Area areaGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Areas, streets and quarters are scoped by cityId rather than countryId, matching the city
     * link of their beans.
     */
    public SearchResult<Area> searchAreaList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page ) throws BGException;

    public int areaUpdate( @WebParam(name = "area") Area area ) throws BGException;

    public void areaDelete( @WebParam(name = "id") int id ) throws BGException;

    public List<Area> areaList( @WebParam(name = "cityId") int cityId ) throws BGException;

    public Street streetGet( @WebParam(name = "id") int id ) throws BGException;

    public SearchResult<Street> searchStreetList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * Unlike searchStreetList, this takes a cityTitle and no searchMode, and returns a bare List
     * even though it also receives a Page.
     */
    public List<Street> streetSearch( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "cityTitle") String cityTitle, @WebParam(name = "page") Page page ) throws BGException;

    public int streetUpdate( @WebParam(name = "street") Street street ) throws BGException;

    public void streetDelete( @WebParam(name = "id") int id ) throws BGException;

    public List<Street> streetList( @WebParam(name = "cityId") int cityId ) throws BGException;

    public Quarter quarterGet( @WebParam(name = "id") int id ) throws BGException;

    public SearchResult<Quarter> searchQuarterList( @WebParam(name = "cityId") int cityId, @WebParam(name = "title") String title, @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page ) throws BGException;

    public int quarterUpdate( @WebParam(name = "quarter") Quarter quarter ) throws BGException;

    public void quarterDelete( @WebParam(name = "id") int id ) throws BGException;

    public List<Quarter> quarterList( @WebParam(name = "cityId") int cityId ) throws BGException;

    /**
     * Takes both a combined houseAndFrac string and separate house and frac values. The combined
     * form matches what House.getHouseAndFrac splits, so "15/2" corresponds to house 15 and frac
     * "/2".
     */
    public String postIndexGet( @WebParam(name = "streetId") int streetId, @WebParam(name = "houseAndFrac") String houseAndFrac, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac ) throws BGException;

    public House houseGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Returns the flattened HouseData form, with titles and the joined house number, rather than
     * the House bean.
     */
    public HouseData houseDataGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Filters by city, area, street and quarter ids in that order, with the number and fraction
     * given separately. searchHouseList instead takes quarterId before streetId and a combined
     * houseAndFrac, so arguments must not be passed to it in this order.
     */
    public List<House> houseList( @WebParam(name = "cityId") int cityId, @WebParam(name = "areaId") int areaId, @WebParam(name = "streetId") int streetId, @WebParam(name = "quarterId") int quarterId, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac, @WebParam(name = "page") Page page ) throws BGException;

    public SearchResult<House> searchHouseList( @WebParam(name = "cityId") int cityId, @WebParam(name = "areaId") int areaId, @WebParam(name = "quarterId") int quarterId, @WebParam(name = "streetId") int streetId, @WebParam(name = "houseAndFrac") String houseAndFrac, @WebParam(name = "page") Page page ) throws BGException;

    public int houseUpdate( @WebParam(name = "house") House house ) throws BGException;

    public void houseDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Formats an entity's address attribute for the given entity type into a list of key-value
     * pairs.
     */
    public List<KeyValue> addressFormat( @WebParam(name = "attrAddress") EntityAttrAddress attrAddress, @WebParam(name = "entityType") EntityType entityType ) throws BGException;

    /**
     * Has the same parameters as postIndexGet but also declares BGMessageException.
     */
    public String houseIndexGet( @WebParam(name = "streetId") int streetId, @WebParam(name = "houseAndFrac") String houseAndFrac, @WebParam(name = "house") int house, @WebParam(name = "frac") String frac ) throws BGException, BGMessageException;

    /**
     * Extra parameters are addressed by element type and record id. AddressEntityType also carries
     * the table name and settings type for each kind.
     */
    public void extraParamsUpdate( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId, @WebParam(name = "params") List<KeyValue> params ) throws BGException, BGMessageException;

    public AddressEntityData addressEntityDataGet( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId ) throws BGException;

    public void addressEntityDataUpdate( @WebParam(name = "addressEntityData") AddressEntityData addressEntityData ) throws BGException;

    public void addressEntityDataDelete( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "recordId") int recordId ) throws BGException, BGMessageException;

    /**
     * mode is a plain int, the same kind of value that AddressEntityType documents as its mode
     * code, 2 to 7. getAddressEntityTypeByCode turns such a code back into a type.
     */
    public void addressImport( @WebParam(name = "mode") int mode, @WebParam(name = "id") int id, @WebParam(name = "data") String data ) throws BGException, BGMessageException;

    /**
     * Returns the items of one element type under a parent id as bare id-title pairs.
     */
    public List<IdTitle> addressEntityItems( @WebParam(name = "addressEntityType") AddressEntityType addressEntityType, @WebParam(name = "parentId") int parentId ) throws BGException, BGMessageException;

    public boolean checkGarPluginInstalled() throws BGException, BGMessageException;

    public void saveCoordinates( @WebParam(name = "houseCoordinates") HouseCoordinates houseCoordinates ) throws BGException;

    /**
     * Both this and searchCoordinatesByHouseId are keyed by house id and return one
     * HouseCoordinates. saveCoordinates takes the house id inside the bean instead.
     */
    public HouseCoordinates getCoordinatesByHouse( @WebParam(name = "houseId") int houseId ) throws BGException;

    public HouseCoordinates searchCoordinatesByHouseId( @WebParam(name = "houseId") int houseId ) throws BGException;
}
