/*
 * Looks up company data by a tax identifier through the first available customer parameter
 * provider, and writes chosen values back into contract parameters. providers() lists the provider
 * singletons in a fixed order, and available() keeps those whose checkSourceCondition() holds.
 * searchParameters returns the provider's JSON with a "bgMapping" object built from setup added to
 * it. updateContractParameters expects that same shape back and uses bgMapping to decide which
 * keys become contract parameters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProvider;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderDaData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderPB;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService")
public class CustomerParameterProviderServiceImpl
    extends AbstractService
    implements CustomerParameterProviderService
{
    /**
     * Order matters: when no source is given, searchParameters takes the first available entry, so
     * DaData wins over PB when both pass their check.
     */
    private static List<CustomerParameterProvider> providers()
    {
        List<CustomerParameterProvider> result = new ArrayList<>();
        result.add( CustomerParameterProviderDaData.getInstance() );
        result.add( CustomerParameterProviderPB.getInstance() );
        return result;
    }

    /**
     * The list is rebuilt on every call, so availability reflects checkSourceCondition() at
     * request time.
     */
    private static List<CustomerParameterProvider> available()
        throws Exception
    {
        List<CustomerParameterProvider> result = new ArrayList<>();
        for( CustomerParameterProvider provider : providers() )
        {
            if( provider.checkSourceCondition() )
            {
                result.add( provider );
            }
        }
        return result;
    }

    @Override
    public List<String> getParametersSearchImplementation()
        throws BGException
    {
        // These titles are the values that searchParameters accepts as source.
        return tryReturn( () -> available().stream().map( CustomerParameterProvider::getGuiTitle ).toList() );
    }

    @Override
    public String searchParameters( String input, String source )
        throws BGException
    {
        return tryReturn( () -> {
            // A null source accepts any available provider; a title that matches none, or having
            // no available provider, ends in a BGMessageException.
            CustomerParameterProvider provider = available().stream()
                .filter( p -> source == null || source.equals( p.getGuiTitle() ) )
                .findFirst()
                .orElseThrow( () -> new BGMessageException( "Нет доступного источника сведений о компаниях." ) );
            // An input of exactly 13 characters goes to the OGRN lookup; any other input goes to
            // the INN lookup.
            JSONObject result = input != null && input.length() == 13 ? provider.searchDataByOGRN( input ) : provider.searchDataByINN( input );
            JSONObject mapping = new JSONObject();
            // Each setup key under this prefix that ends in ".pid" becomes a mapping entry with
            // that four-character suffix cut off, so a key "inn.pid" with value "12" yields "inn":
            // 12.
            for( Map.Entry<String, String> e : getSetup().sub( "customer.parameter.provider." ).entrySet() )
            {
                if( e.getKey().endsWith( ".pid" ) )
                {
                    mapping.put( e.getKey().substring( 0, e.getKey().length() - 4 ), Utils.parseInt( e.getValue(), 0 ) );
                }
            }
            // A null provider result still yields an object that holds bgMapping alone.
            return ( result == null ? new JSONObject() : result ).put( "bgMapping", mapping ).toString();
        } );
    }

    @Override
    public void updateContractParameters( int contractId, String data )
        throws BGException
    {
        tryCall( () -> {
            JSONObject values = new JSONObject( data );
            // A missing bgMapping becomes empty, so nothing is written.
            JSONObject mapping = values.optJSONObject( "bgMapping", new JSONObject() );
            try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
            {
                for( String key : values.keySet() )
                {
                    // optInt gives 0 for keys absent from the mapping, so only mapped keys with a
                    // positive id are saved, each as text; mapping {"inn":12} writes values["inn"]
                    // to parameter 12.
                    int parameterId = mapping.optInt( key );
                    if( parameterId > 0 )
                    {
                        contractDao.updateContractParameter( contractId, new EntityAttrText( contractId, parameterId, values.optString( key ) ) );
                    }
                }
            }
        } );
    }
}
