/*
 * Rewrites every stored value of one text contract parameter by applying a regular-expression
 * replacement taken from the config. Rows are selected by parameter id, and each one is written
 * back with its result, keyed by parameter and contract.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;

public class LoaderTextParameterUpdateUtil extends LoaderBase {

    @Override
    public String execute(String data, String config) throws BGException {
        JSONObject configJsonObject = new JSONObject( config );
        int parameterId = configJsonObject.optInt( "parameterId", 0 );
        String textFrom = configJsonObject.optString( "textFrom" );
        String textTo = configJsonObject.optString( "textTo" );

        String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();
        try {
            String selectQuery = "SELECT * FROM " + tableName + " WHERE pid=?";
            String updateQuery = "UPDATE " + tableName + " SET val=? WHERE pid=? AND cid=?";

            try( PreparedStatement psSelect = con.prepareStatement( selectQuery ); PreparedStatement psUpdate = con.prepareStatement( updateQuery ) ) {
                psSelect.setInt( 1, parameterId );
                // The parameter id is bound once, since every update targets the same parameter.
                // Only the value and the contract change per row.
                psUpdate.setInt( 2, parameterId );

                try( ResultSet rs = psSelect.executeQuery() ) {
                    while( rs.next() ) {
                        // textFrom is a regex, and textTo may refer to its groups. For example,
                        // "(\d+)-(\d+)" with "$2-$1" turns "12-34" into "34-12". Every row is
                        // written back, whether or not it changed.
                        psUpdate.setString( 1, rs.getString( "val" ).replaceAll( textFrom, textTo ) );
                        psUpdate.setInt( 3, rs.getInt( "cid" ) );
                        psUpdate.executeUpdate();
                    }
                }
            }
        } catch (Exception exception) {
            logError(exception);
            throw new BGException(exception);
        }

        return null;
    }
}
