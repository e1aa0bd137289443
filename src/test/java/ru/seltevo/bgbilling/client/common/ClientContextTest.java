/*
 * Tests ClientContext's web service proxies. One test points it at a port with no listener and
 * checks that each failure names the service URL, for both the kernel and a module context. The
 * other publishes a local UpdaterService and checks that a SearchResult of beans, with its page,
 * reaches the client intact.
 */
package ru.seltevo.bgbilling.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceException;

import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.container.ws.common.TypeArgumentsJAXBContextFactory;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Прокси веб-сервиса клиента: адрес сервиса модуля; недоступный сервер - ошибка с адресом;
 * список бинов в SearchResult&lt;T&gt; доходит до клиента.
 */
public class ClientContextTest
{
	@Test
	public void unreachableServiceNamesItsAddress()
	{
		// Port 1 on the loopback address is used as one with no listener.
		ClientContext.setConnection( "http://127.0.0.1:1/bgbilling", "admin", "secret" );

		WebServiceException kernel = assertThrows( WebServiceException.class, () -> ClientContext.getKernelContext().getPort( RoleService.class ) );
		// Kernel services resolve to <url>/ws/<package>/<Service>.
		assertTrue( kernel.getMessage().contains( "http://127.0.0.1:1/bgbilling/ws/ru.seltevo.bgbilling.kernel.bgsecure/RoleService" ) );

		WebServiceException module = assertThrows( WebServiceException.class, () -> new ClientContext( "inet", 3, 0, null ).getPort( RoleService.class ) );
		// A module context puts its id, 3 here, between the package and the service name.
		assertTrue( module.getMessage().contains( "/ws/ru.seltevo.bgbilling.kernel.bgsecure/3/RoleService" ) );
	}

	@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService" )
	public static class Units
		implements UpdaterService
	{
		@Override
		public SearchResult<UpdaterUnitItem> updaterUnitItemSearch( String componentKey, String status, Page page )
		{
			UpdaterUnitItem item = new UpdaterUnitItem();
			item.setUuid( "u-1" );
			item.setTitle( componentKey + "/" + status );
			page.setRecordCount( 1 );
			// The title echoes componentKey and status, so the client can confirm that both
			// arguments arrived.
			return new SearchResult<UpdaterUnitItem>( page ).setList( List.of( item ) );
		}
	}

	@Test
	public void searchResultOfBeansReachesClient()
		throws Exception
	{
		int port;
		// Binding to port 0 picks a free port, which is released again before the endpoint takes
		// it.
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/bgbilling";
		Endpoint endpoint = Endpoint.create( new Units(), TypeArgumentsJAXBContextFactory.feature( Units.class ) );
		// Published under the kernel path of the update package, which matches the URL the client
		// builds for UpdaterService.
		endpoint.publish( url + "/ws/ru.seltevo.bgbilling.kernel.update/UpdaterService" );
		try
		{
			ClientContext.setConnection( url, "admin", "secret" );
			SearchResult<UpdaterUnitItem> result = ClientContext.getKernelContext().getPort( UpdaterService.class )
				.updaterUnitItemSearch( "kernel", "NEW", new Page( 1, 25 ) );

			assertEquals( 1, result.getPage().getRecordCount() );
			UpdaterUnitItem item = result.getList().get( 0 );
			assertEquals( "u-1", item.getUuid() );
			assertEquals( "kernel/NEW", item.getTitle() );
		}
		finally
		{
			// Stopped in finally, so a failed assertion does not leave the port bound.
			endpoint.stop();
		}
	}
}
