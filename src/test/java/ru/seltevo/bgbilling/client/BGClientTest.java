package ru.seltevo.bgbilling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Адрес приложения сервера из поля входа.
 */
public class BGClientTest
{
	@Test
	public void serverAddress()
	{
		// A missing scheme gets http. A trailing slash is dropped. /bgbilling is added only when
		// no path beyond "/" is given.
		assertEquals( "http://127.0.0.1:8080/bgbilling", BGClient.serverUrl( "127.0.0.1:8080" ) );
		assertEquals( "http://billing.local:8080/bgbilling", BGClient.serverUrl( "http://billing.local:8080/" ) );
		assertEquals( "https://billing.local/app", BGClient.serverUrl( "https://billing.local/app/" ) );
	}
}
