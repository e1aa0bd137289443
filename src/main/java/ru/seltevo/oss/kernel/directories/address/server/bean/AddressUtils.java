/*
 * Turns a house record and per-entity address attributes into one formatted address string. The
 * constructor fetches the country, city, area, street and quarter directories once from the server
 * context. The public getAddress picks a pattern from the settings and hands it to the private
 * overload. That overload resolves directory ids to titles, fills an AddressStruct, attaches
 * address parameters read over a pooled database connection, and passes pattern and struct to the
 * entity-side AddressUtils for the final text.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Утилитный бин для работы с адресами.
 */
public class AddressUtils
{
    private final Directory<Country> countryDirectory;
    private final Directory<City> cityDirectory;
    private final Directory<Area> areaDirectory;
    private final Directory<Street> streetDirectory;
    private final Directory<Quarter> quarterDirectory;

    /**
     * Each directory is requested with id 0 and kept for every later lookup; a BGException from
     * the context aborts construction.
     */
    public AddressUtils(ServerContext context)
            throws BGException
    {
        countryDirectory = context.getDirectory(Country.class, 0);
        cityDirectory = context.getDirectory(City.class, 0);
        areaDirectory = context.getDirectory(Area.class, 0);
        streetDirectory = context.getDirectory(Street.class, 0);
        quarterDirectory = context.getDirectory(Quarter.class, 0);
    }

    /**
     * Строит адрес по настроечному формату.
     *
     * @param setup настройки.
     * @param house строение.
     * @param attrAddress параметры адреса.
     * @return адрес.
     */
    public String getAddress(ParameterMap setup, House house, EntityAttrAddress attrAddress)
            throws BGException
    {
        try {
            // The key is joined as text, so a null key makes the lookups use keys ending in
            // ".null"; with format key X, addrs.format.pattern.X wins over addrs.format.X, which
            // wins over addrs.format.
            String formatKey = attrAddress.getFormatKey();

            // Шаблон ищется сначала по ключу формата, затем без ключа,
            // иначе используется шаблон по умолчанию.
            String addressFormat = setup.get("addrs.format.pattern"+'.'+formatKey,
                    setup.get("addrs.format"+'.'+formatKey,
                    setup.get("addrs.format",
                    "(${index}, )(${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)")));

            return getAddress(addressFormat, house, attrAddress);
        }
        catch (Exception ex) {
            // Any exception from choosing the pattern or building the address, runtime ones
            // included, surfaces as BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Возвращает название элемента справочника по его идентификатору.
     *
     * @param id идентификатор элемента
     * @param directory справочник
     * @return название элемента или null, если элемент не найден
     */
    private <D extends IdTitle> String getDirectoryItemTitle(int id, Directory<D> directory)
            throws Exception
    {
        // Ids of zero or below mean no item, so the directory is not queried and null is returned.
        if (id > 0) {
            D d = directory.getDirectoryItem(id);
            if (d != null) {
                // Items of type AddressPrefixSuffix are rendered with toTitle rather than
                // getTitle.
                if (d instanceof AddressPrefixSuffix) {
                    return ((AddressPrefixSuffix) d).toTitle();
                } else {
                    return d.getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Строит адрес по настроечному формату.
     *
     * @param pattern строка формата.
     * @param house строение.
     * @param attrAddress параметры адреса.
     * @return адрес.
     */
    private String getAddress(final String pattern, House house, EntityAttrAddress attrAddress)
            throws Exception
    {
        // Without a house or attributes there is nothing to format, so an empty string is
        // returned, not null.
        if (house != null && attrAddress != null) {
            String area = getDirectoryItemTitle(house.getArea().getId(), areaDirectory);
            // These placeholder titles count as no value, so the area and quarter slots are left
            // empty just as for a missing item.
            if("Не указано".equals(area) || "Не указан".equals(area))
                area = null;

            String quarter = getDirectoryItemTitle(house.getQuarter().getId(), quarterDirectory);
            if("Не указано".equals(quarter) || "Не указан".equals(quarter))
                quarter = null;

            // A zero house number and a zero or negative entrance number become null; the floor is
            // kept down to -99, so floor 0 or -1 is printed while -100 and below count as unset.
            AddressStruct addressStruct = new AddressStruct()
                                    .setIndex(house.getPostIndex())
                                    .setCountry(getDirectoryItemTitle(house.getCountry().getId(), countryDirectory))
                                    .setCity(getDirectoryItemTitle(house.getCity().getId(), cityDirectory))
                                    .setArea(area)
                                    .setQuarter(quarter)
                                    .setStreet(getDirectoryItemTitle(house.getStreet().getId(), streetDirectory))
                                    .setHouse(house.getHouse() > 0 ? String.valueOf(house.getHouse()) : null)
                                    .setFrac(house.getFrac())
                                    .setPod(attrAddress.getPod() > 0 ? String.valueOf(attrAddress.getPod()) : null)
                                    .setFloor(attrAddress.getFloor() > -100 ? String.valueOf(attrAddress.getFloor()) : null)
                                    .setFlat(attrAddress.getFlat())
                                    .setRoom(attrAddress.getRoom())
                                    .setComment(attrAddress.getComment());

            // Parameter ids come from the house; a loading failure is only logged, so the address
            // is still built, just without a parameter map.
            ParameterIds parameterIds = ParameterIds.from(house);
            // The pooled connection is closed by try-with-resources whether or not loading
            // succeeds.
            try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
                addressStruct.setParamMap(new ParameterDao(con).getAddressParams(parameterIds));
            } catch (Exception ex) {
                BGLogger.error(ex);
            }

            // The fully qualified name is needed because this class shares the simple name
            // AddressUtils with the formatter it calls.
            return ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.getAddress(pattern, addressStruct);
        }
        return "";
    }
}
