/*
 * Queries the remote license server over HTTP, using the server URL and contract credentials held
 * in Setup. list() pulls the catalogue of licenses for this installation as tab-separated lines,
 * and getLicenseText() pulls the full text of one license by id. Both send the contract title,
 * password and product id as request headers, select the operation with an action query parameter,
 * and go through the shared default BGHttpClient.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class LicenseRemoteDao
{
    /**
     * The Setup instance is taken once, when this object is built, and is read on every call.
     */
    private Setup setup = Setup.getSetup();

    public List<LicenseData> list()
        throws Exception
    {
        List<LicenseData> list = new ArrayList<>();
        String name = setup.get( KernelSetupKeys.LICENSE_CONTRACT_TITLE );
        // With no contract title configured, the server is not contacted and an empty list is
        // returned; getLicenseText throws in that case instead.
        if( Utils.notBlankString( name ) )
        {
            HttpRequest request = HttpRequest.newBuilder()
                .uri( URI.create( setup.get( KernelSetupKeys.LICENSE_SERVER_URL ) + "?action=list" ) )
                .header( "name", name )
                .header( "password", setup.get( KernelSetupKeys.LICENSE_CONTRACT_PASSWORD ) )
                .header( "copyId", setup.get( KernelSetupKeys.LICENSE_PRODUCT_ID ) )
                .GET()
                .build();
            HttpResponse<Stream<String>> response = BGHttpClient.getDefault().send( request,
                HttpResponse.BodyHandlers.ofLines() );
            int statusCode = response.statusCode();
            // Only status 200 is parsed. Any other status becomes a BGException carrying the
            // response description and the server's ErrorMessage header, or an empty suffix if
            // that header is absent.
            if( statusCode == 200 )
            {
                DateFormat dateFormat = TimeUtils.getDateFormat( "dd.MM.yyyy HH:mm:ss" );
                response.body().forEach( line -> {
                    // Each line holds an id, a creation time in dd.MM.yyyy HH:mm:ss form, a hash
                    // and an optional count, separated by tabs; a line with only three fields gets
                    // count 0.
                    String[] tokens = line.split( "\t" );
                    list.add( new LicenseData()
                        .setId( Utils.parseInt( tokens[0] ) )
                        .setCreateDate( TimeUtils.parseDate( tokens[1], dateFormat ) )
                        .setHash( tokens[2] )
                        .setCount( tokens.length > 3 ? Utils.parseInt( tokens[3] ) : 0 )
                        .setStorage( Storage.SERVER ) );
                } );
            }
            else
            {
                String message = response.toString();
                message += " -> " + response.headers().firstValue( "ErrorMessage" ).orElse( "" );
                throw new BGException( message );
            }
        }
        return list;
    }

    public String getLicenseText( int licenseId )
        throws Exception
    {
        String name = setup.get( KernelSetupKeys.LICENSE_CONTRACT_TITLE );
        // An empty title makes the request fail here with a BGException naming the missing
        // setting.
        if( Utils.isEmptyString( name ) )
        {
            throw new BGException( "Не заполнен параметр \"license.contract.title=\"" );
        }

        HttpRequest request = HttpRequest.newBuilder()
            .uri( URI.create( setup.get( KernelSetupKeys.LICENSE_SERVER_URL ) + "?action=licenseText" ) )
            .header( "name", name )
            .header( "password", setup.get( KernelSetupKeys.LICENSE_CONTRACT_PASSWORD ) )
            .header( "copyId", setup.get( KernelSetupKeys.LICENSE_PRODUCT_ID ) )
            .header( "licenseId", String.valueOf( licenseId ) )
            .GET()
            .build();
        // The body is returned whatever the status code. licenseDataLoad checks that it starts
        // with '{' before treating it as JSON.
        return BGHttpClient.getDefault().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }
}
