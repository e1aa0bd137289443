/*
 * Rebuilds one text contract parameter for every contract from a template whose ${id} placeholders
 * name other parameters. All stored values of the target parameter are deleted first. Then the
 * placeholder ids are collected, and for each contract in the contract table the template is
 * filled with that contract's values and inserted as a new row.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.Utils;

public class LoaderTextParameterMergeUtil extends LoaderBase {

    @Override
    public String execute(String data, String config) throws BGException {
        JSONObject configJsonObject = new JSONObject( config );

        int parameterId = configJsonObject.optInt( "parameterId", 0 );
        String parameterPattern = configJsonObject.optString( "pattern" );

        String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();

        try {
            // The delete runs even when the template has no placeholders. In that case nothing is
            // inserted afterwards, and the parameter is left with no values.
            String deleteQuery = "DELETE FROM " + tableName + " WHERE pid=?";
            try( PreparedStatement psDelete = con.prepareStatement( deleteQuery ) ) {
                psDelete.setInt(1, parameterId);
                psDelete.executeUpdate();
            }

            Set<Integer> pids = new HashSet<>();

            // collect parameter ids referenced in the pattern as ${id}
            Pattern pattern = Pattern.compile( "\\$\\{(\\d+)\\}" );
            Matcher matcher = pattern.matcher( parameterPattern );
            while( matcher.find() ) {
                // Only positive ids are kept. Because they go into a set, an id used twice in the
                // template is fetched once.
                int id = Utils.parseInt( matcher.group( 1 ), 0 );
                if( id > 0 ) {
                    pids.add( id );
                }
            }

            if( !pids.isEmpty() ) {
                String insertQuery = "INSERT INTO " + tableName + " SET pid=?, cid=?, val=?";
                try( PreparedStatement psInsert = con.prepareStatement( insertQuery ); ContractDao contractDao = new ContractDao( con, 0 ) ) {
                    // The target parameter id is the same for every insert, so it is bound once
                    // outside the loop.
                    psInsert.setInt(1, parameterId);

                    String selectQuery = "SELECT id FROM contract";
                    try( PreparedStatement psSelect = con.prepareStatement( selectQuery ); ResultSet rs = psSelect.executeQuery() ) {
                        while(rs.next()) {
                            int contractId = rs.getInt( 1 );
                            String val = parameterPattern;
                            Map<Integer, String> values = contractDao.getContractParameterValuesForParameterIds( contractId, pids );
                            for (int key : pids) {
                                // Example: template "${3}, ${7}", with parameter 3 holding "A" and
                                // parameter 7 holding "B" for a contract, gives "A, B". The
                                // closing brace in the pattern keeps key 3 from matching ${30}.
                                // quoteReplacement makes any $ or \ inside a value literal.
                                val = val.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement( Utils.maskNull( values.get( key ) ) ) );
                            }

                            psInsert.setInt(2, contractId);
                            psInsert.setString(3, val);
                            psInsert.executeUpdate();
                        }
                    }
                } catch(Exception exception) {
                    // A failure here is logged and passed on; the deletion above has already run, so
                    // contracts after the failure are left without a value.
                    logError(exception);
                    throw exception;
                }
            }
        } catch (Exception exception) {
            logError(exception);
            throw new BGException(exception);
        }

        // No report text is returned.
        return null;
    }


}
