/*
 * Caches module tariff tree configurations per connection. getTreesManager keeps one manager per
 * TransferData. getConfig asks the server once per module name, builds a ModuleTariffConfig from
 * the reply and remembers the result, including null.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.TransferData;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Конфигурации деревьев тарифа модулей (tariff/GetModuleTariffConfig), по одной загрузке на модуль
 * для каждого соединения.
 */
public class TreesManager
{
	private static final Logger logger = LogManager.getLogger();

	private static final Map<TransferData, TreesManager> managers = new HashMap<>();

	private final TransferData transferData;

	private final ClientSetup setup;

	private final Map<String, ModuleTariffConfig> configs = new HashMap<>();

	private TreesManager( TransferData transferData, ClientSetup setup )
	{
		this.transferData = transferData;
		this.setup = setup;
	}

	/**
	 * The setup from the first call for a TransferData is kept; later calls with another setup get
	 * the existing manager.
	 */
	public static synchronized TreesManager getTreesManager( TransferData transferData, ClientSetup setup )
	{
		return managers.computeIfAbsent( transferData, td -> new TreesManager( td, setup ) );
	}

	public ClientSetup getSetup()
	{
		return setup;
	}

	/**
	 * Конфигурация дерева тарифа модуля; null, если у модуля её нет или она не загрузилась.
	 */
	public synchronized ModuleTariffConfig getConfig( String moduleName )
	{
		// Uses containsKey rather than a null check, so a module that had no config or failed to
		// load is not requested again.
		if( configs.containsKey( moduleName ) )
		{
			return configs.get( moduleName );
		}

		ModuleTariffConfig config = null;
		try
		{
			Request request = new Request();
			request.setModule( "tariff" );
			request.setAction( "GetModuleTariffConfig" );
			request.setAttribute( "moduleName", moduleName );

			// The reply is read back from the same transferData, so the synchronized method keeps
			// each request and its reading together.
			transferData.postData( request );
			// модуль без дерева тарифа отдаёт пустой ответ (или ответ без описания дерева)
			if( !transferData.getString().isBlank() )
			{
				Document doc = transferData.getDocument();
				// A document without any tree element counts as no config.
				if( doc.getDocumentElement().getElementsByTagName( "tree" ).getLength() > 0 )
				{
					config = new ModuleTariffConfig( doc );
				}
			}
		}
		catch( Exception ex )
		{
			// A failure is logged and cached as null, like a module without a tree.
			logger.error( "Tariff config of module " + moduleName + " is not loaded", ex );
		}

		configs.put( moduleName, config );
		return config;
	}
}
