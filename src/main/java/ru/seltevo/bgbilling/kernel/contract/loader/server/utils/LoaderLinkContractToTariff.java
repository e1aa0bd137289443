/*
 * Links contracts to tariff plans from tab-separated text lines and returns a report of rejected
 * lines followed by the number of lines read. The config gives an optional map from tariff titles
 * to plan ids and a flag that clears a contract's existing tariffs first. For each line, the
 * contract is found by title. The tariff is found through the map, or else by exact plan title,
 * and the start date is parsed. The link is written only when all three resolve, so every lookup
 * comes before any change.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class LoaderLinkContractToTariff extends LoaderBase {

    @Override
    public String execute( String data, String config ) throws BGException  {
        JSONObject configJson = new JSONObject( config );
        // When true, every existing tariff link of a matched contract is removed before the new
        // one is added, only when the line passes validation.
        boolean deleteContractTariff = configJson.optBoolean( "deleteContractTariff" );

        // Maps a tariff title as written in the data to a plan id. An entry with no "to" reads as
        // 0, which makes the code fall back to the title search.
        Map<String, Integer> tariffMaps = new HashMap<>();
        JSONArray array = configJson.optJSONArray( "tariffMap" );

        if( array != null ) {
            for( int i = 0; i < array.length(); i++ ) {
                JSONObject mapJson = array.getJSONObject( i );
                tariffMaps.put( mapJson.optString( "from" ), mapJson.optInt( "to" ) );
            }
        }

        // Collects one entry per rejected data line. This text, plus the count, is the whole
        // result.
        StringBuffer error = new StringBuffer();
        try( ContractDao contractDao = new ContractDao( con, 0 ); TariffPlanDao tariffPlanDao = new TariffPlanDao(con) ) {
            ContractTariffDao contractTariffDao = new ContractTariffDao( con );

            // Plan ids and titles are loaded once and reused for every data line.
            List<IdTitle> tariffs = tariffPlanDao.list().stream()
                    .map(IdTitle::toIdTitle).toList();
            if( data != null ) {
                int count = 0;
                // each line: contract title \t tariff title \t date from (yyyy-MM-dd)
                for( String line : data.split( "\n" ) ) {
                    // The count includes lines later skipped for column count or rejected for bad
                    // values, so it is the number of lines read, not the number written.
                    count++;

                    String[] parts = line.split( "\t" );
                    // Lines with any other number of tab-separated columns, such as blank lines,
                    // are skipped with no error entry.
                    if( parts.length == 3 ) {
                        String contractTitle = parts[0];

                        Contract contract = contractDao.getByTitle( contractTitle );

                        String tariffTitle = parts[1];
                        String fromDateLine = parts[2];

                        // Example: with tariffMap [{"from":"Base","to":5}], a line whose second
                        // column is Base gets plan 5 straight from the map. A title not in the map
                        // is matched exactly against plan titles and yields 0 when none matches,
                        // which rejects the line.
                        int tariffId = tariffMaps.getOrDefault( tariffTitle, 0 );
                        if( tariffId == 0 ) {
                            tariffId = tariffs.stream()
                                    .filter(tariff -> tariff.getTitle().equals(tariffTitle))
                                    .findFirst()
                                    .map(Id::getId)
                                    .orElse(0);
                        }

                        LocalDate dateFrom = TimeUtils.parseLocalDate(fromDateLine, "yyyy-MM-dd");

                        // The error entry shows 0 for a contract that was not found, so the
                        // bracketed values tell which lookup failed.
                        if( contract == null || tariffId <= 0 || dateFrom == null  ) {
                            error
                                    .append( String.format( "ERROR in LINE: %s [contractId=%s, tariffId=%s, fromDate=%s]\n",
                                            line, contract != null ? contract.getId() : 0, tariffId, dateFrom ) );
                        } else {
                            // Deletion happens after the tariff and date are checked, so a bad
                            // line leaves the existing tariffs in place.
                            if (deleteContractTariff) {
                                contractTariffDao.deleteContractTariffs(contract.getId());
                            }
                            // The link starts on the parsed date, has a null end and an empty
                            // comment.
                            ContractTariff contractTariff = new ContractTariff()
                                    .setContractId( contract.getId() )
                                    .setTariffPlanId( tariffId )
                                    .setComment( "" )
                                    .setPeriod( new Period( dateFrom, null ) );

                            contractTariffDao.update( contractTariff );
                        }
                    }
                }
                // Reached only when data is non-null. With null data the method returns an empty
                // string.
                error.append( "\nОбработано строк: " ).append( count );
            }
        } catch (SQLException exc) {
            // Any SQL failure ends the whole load. Links written for earlier lines are not rolled
            // back here.
            throw new BGException(exc);
        }

        return error.toString();
    }
}
