package ru.seltevo.bgbilling.client.common;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jakarta.xml.ws.WebServiceException;

import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;

/**
 * Прокси веб-сервиса клиента: адрес сервиса модуля; недоступный сервер - ошибка с адресом.
 */
public class ClientContextTest
{
	@Test
	public void unreachableServiceNamesItsAddress()
	{
		ClientContext.setConnection( "http://127.0.0.1:1/bgbilling", "admin", "secret" );

		WebServiceException kernel = assertThrows( WebServiceException.class, () -> ClientContext.getKernelContext().getPort( RoleService.class ) );
		assertTrue( kernel.getMessage().contains( "http://127.0.0.1:1/bgbilling/ws/ru.seltevo.bgbilling.kernel.bgsecure/RoleService" ) );

		WebServiceException module = assertThrows( WebServiceException.class, () -> new ClientContext( "inet", 3, 0, null ).getPort( RoleService.class ) );
		assertTrue( module.getMessage().contains( "/ws/ru.seltevo.bgbilling.kernel.bgsecure/3/RoleService" ) );
	}
}
