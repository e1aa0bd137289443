/*
 * Copies the value of one contract parameter into another for every contract, converting the
 * source text to the target parameter's type. That type is read once from the target's definition
 * and picks the conversion. Phone numbers are checked against a pattern, dates are parsed from
 * day.month.year text, and email lists are parsed into contacts. Address values are JSON text
 * resolved against the country, city, street and house directories. Contracts are read straight
 * from the contract table, and each converted value is written through ContractDao. The returned
 * text lists skipped values and ends with the number of contracts read.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class LoaderParameterConvertUtil extends LoaderBase {

    @Override
    public String execute(String data, String config) throws BGException {
        JSONObject configJsonObject = new JSONObject( config );

        int sourceParameterId = configJsonObject.optInt( "sourceParameterId", 0 );
        int targetParameterId = configJsonObject.optInt( "targetParameterId", 0 );

        StringBuffer buf = new StringBuffer();

        try {
            // In replace mode, deleteParameter runs on the target before any conversion. In the
            // default append mode, phone and email values are added to whatever the target already
            // holds, while date and address values are written as newly built values.
            String mode = configJsonObject.optString("mode", "append");
            if ("replace".equals(mode)) {
                deleteParameter(targetParameterId);
            }
            try( ContractDao contractDao = new ContractDao( con, 0 );
                 ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( con ) ) {

                ContractParameterGroupAttr contractParameterGroupAttr = contractParameterGroupAttrDao.get( targetParameterId );
                // If the target definition or its type cannot be resolved, this throws. The catch
                // that closes this block logs it, and whatever report text exists so far is
                // returned without an error.
                EntitySpecAttrType targetAttrType = EntitySpecAttrType.optEntitySpecAttrType(contractParameterGroupAttr.getType() ).get();
                switch( targetAttrType ) {
                    // Only phone targets get a header note in the report. The other types add
                    // nothing here.
                    case PHONE:
                        buf.append( "Телефон должен соответствовать шаблону +7XXXXXXXXXX" ).append( "\n\n" );
                        break;
                    default:
                        break;
                }

                int counter = 0;
                // Every contract row is visited, so the final counter includes contracts with no
                // source value.
                try( PreparedStatement psSelect = con.prepareStatement( "SELECT id, title FROM contract" ); ResultSet resultSet = psSelect.executeQuery() ) {
                    while( resultSet.next() ) {
                        counter++;

                        int contractId = resultSet.getInt( 1 );
                        String contractTitle = resultSet.getString( 2 );

                        EntityAttr entityAttr = contractDao.getContractParameter( contractId, sourceParameterId );
                        if( entityAttr != null ) {
                            // The source value is used as its toString text, whatever the source
                            // type. Blank text skips the contract silently.
                            String val = entityAttr.toString();
                            if( Utils.notBlankString( val ) ) {
                                // Each handled case ends with continue, which moves to the next
                                // contract. Target types outside these four fall out of the switch
                                // and change nothing.
                                switch( targetAttrType ) {
                                    case PHONE: {
                                        // The check requires a plus sign followed by exactly
                                        // eleven digits. "+12345678901" passes, while
                                        // "812345678901" or a number containing spaces is reported
                                        // as skipped.
                                        if( val.matches( "^\\+\\d{11}$" ) ) {
                                            // The stored target value is cast to a phone value.
                                            // The new number is added as a contact with an empty
                                            // comment, next to any numbers the value already has.
                                            EntityAttrPhone entityAttrPhone = (EntityAttrPhone) contractDao.getContractParameter( contractId, targetParameterId );
                                            if( entityAttrPhone == null ) {
                                                entityAttrPhone = new EntityAttrPhone( contractId, targetParameterId );
                                            }
                                            entityAttrPhone.addContact( val, "" );
                                            contractDao.updateContractParameter( contractId, entityAttrPhone );
                                        } else {
                                            buf.append( contractTitle ).append( ": пропускаем [" ).append( val ).append( "]\n" );
                                        }
                                    } continue;
                                    case DATE: {
                                        // Text that does not parse to a date gives null here. The
                                        // contract is then left unchanged, with no report line.
                                        Date date = TimeUtils.parseDate( val, "dd.MM.yyyy" );
                                        if( date != null ) {
                                            EntityAttrDate entityAttrDate = new EntityAttrDate( contractId, targetParameterId, date );
                                            contractDao.updateContractParameter( contractId, entityAttrDate );
                                        }
                                    } continue;
                                    case EMAIL: {
                                        // The value is split into separate items, and each item is
                                        // parsed on its own, so one bad address drops only that
                                        // item.
                                        List<String> emails = Utils.toList( val, "\n ;," );
                                        if( !emails.isEmpty() ) {
                                            List<EntityAttrEmail.EmailContact> contacts = new ArrayList<>();
                                            for( String email : emails ) {
                                                InternetAddress[] parse;
                                                try {
                                                    // One item can yield several addresses. Each becomes
                                                    // a contact carrying its display name and its
                                                    // address.
                                                    parse = InternetAddress.parse( email );
                                                } catch( AddressException addressException ) {
                                                    buf.append( contractTitle ).append( ": пропускаем [" ).append( email ).append( "]\n" );
                                                    // This continue moves to the next item of the list,
                                                    // not to the next contract.
                                                    continue;
                                                }
                                                if( parse != null ) {
                                                    for( int i = 0, size = parse.length; i < size; i++ ) {
                                                        contacts.add( new EntityAttrEmail.EmailContact( parse[i].getPersonal(), parse[i].getAddress() ) );
                                                    }
                                                }
                                            }
                                            // The target is loaded or created only when at least
                                            // one address was parsed. The new contacts are
                                            // appended after any contacts it already holds.
                                            if( !contacts.isEmpty() ) {
                                                EntityAttrEmail entityAttrEmail = (EntityAttrEmail) contractDao.getContractParameter( contractId, targetParameterId );
                                                if( entityAttrEmail == null ) {
                                                    entityAttrEmail = new EntityAttrEmail( contractId, targetParameterId );
                                                }
                                                entityAttrEmail.getContactList().addAll( contacts );
                                                contractDao.updateContractParameter( contractId, entityAttrEmail );
                                            }
                                        }
                                    } continue;
                                    case ADDRESS:
                                        try {
                                            try( CityDao cityDao = new CityDao( con ); HouseDao houseDao = new HouseDao( con ); StreetDao streetDao = new StreetDao( con ); CountryDao countryDao = new CountryDao( con ) ) {
                                                // A missing key reads as an empty string, except
                                                // country, which has a default. The keys read are
                                                // country, city, street, house, postIndex and flat.
                                                JSONObject jsonObject = new JSONObject( val );
                                                String countryTitle = jsonObject.optString( "country", "Россия" );
                                                // Each directory level is looked up by title within
                                                // its parent and created when absent. The order is
                                                // country, city, street, house, because each level
                                                // needs its parent's id.
                                                Country country = countryDao.getDirectoryItem( countryTitle );
                                                if( country == null) {
                                                    country = new Country();
                                                    country.setTitle(countryTitle);
                                                    countryDao.update(country);
                                                }
                                                String cityTitle = jsonObject.optString( "city" );
                                                City city = cityDao.get( cityTitle, country.getId() );
                                                if( city == null) {
                                                    city = new City();
                                                    city.setCountryId(country.getId());
                                                    city.setTitle(cityTitle);
                                                    cityDao.update(city);
                                                }
                                                String streetTitle = jsonObject.optString( "street" );
                                                Street street = streetDao.get( streetTitle, city.getId() );
                                                if( street == null) {
                                                    street = new Street();
                                                    street.setCity(city);
                                                    street.setTitle(streetTitle);
                                                    streetDao.update(street);
                                                }
                                                String houseFrac = jsonObject.optString("house");
                                                House house = houseDao.get(houseFrac, street.getId());
                                                if( house == null) {
                                                    house = new House();
                                                    house.setStreetId( street.getId() );
                                                    house.setHouseAndFrac( houseFrac );
                                                    // The post index is written only for a newly created
                                                    // house. An existing house keeps its own.
                                                    house.setPostIndex( jsonObject.optString( "postIndex" ) );
                                                    houseDao.update( house );
                                                }
                                                String flat = jsonObject.optString( "flat" );
                                                // Entrance and floor are set to 0, room and comment
                                                // to empty, and the title keeps the raw JSON text of
                                                // the source value.
                                                EntityAttrAddress entityAttrAddress = new EntityAttrAddress( contractId, targetParameterId )
                                                        .setHouseId( house.getId() )
                                                        .setPod( 0 )
                                                        .setFloor( 0 )
                                                        .setFlat( flat )
                                                        .setRoom( "" )
                                                        .setComment( "" )
                                                        .setFormatKey( null )
                                                        .setTitle( val );
                                                contractDao.updateContractParameter( contractId, entityAttrAddress );
                                            }
                                        } catch(Exception exception) {
                                            logError(exception);
                                        }
                                        continue;
                                }
                            }
                        }
                    }
                }

                buf.append( "\nОбработано договоров: " ).append( counter );

            } catch(Exception exception) {
                logError(exception);
            }

        } catch (Exception exception) {
            logError(exception);
            throw new BGException(exception);
        }

        return buf.toString();
    }


}
