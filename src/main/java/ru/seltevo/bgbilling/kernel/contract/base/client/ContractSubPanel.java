package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.XMLUtils;

/**
 * Раздел дерева параметров договора ({@link ContractPanel_Parameters}).
 */
public class ContractSubPanel
	extends ContractPanel
{
	private static final Logger logger = LogManager.getLogger();

	protected ClientSetup setup = ClientSetup.getInstance();

	/**
	 * Описание таблиц раздела (module.xml пакета), если оно есть.
	 */
	protected Document moduleDoc;

	public ContractSubPanel()
	{
		super();
	}

	/**
	 * Привязка раздела к редактору договора, которому он принадлежит.
	 */
	public void setParentComponent( ContractEditor editor )
	{
		init( editor );
	}

	/**
	 * Читает описание таблиц module.xml из пакета класса clazz.
	 */
	protected Document getModuleDoc( Class<?> clazz )
	{
		// The path is resolved against clazz's package. A missing resource gives null and leaves
		// moduleDoc as it was.
		try( InputStream is = clazz.getResourceAsStream( "module.xml" ) )
		{
			if( is != null )
			{
				moduleDoc = XMLUtils.parseDocument( is.readAllBytes() );
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		// This returns the field, so an absent or failed read returns whatever an earlier call
		// stored, or null on the first call.
		return moduleDoc;
	}

	/**
	 * Адрес, на который пользователь отправлял отчёт модуля module последний раз.
	 */
	protected String getUserEmail( String module )
	{
		// Each module has its own key, "report.email." + module. It is empty until saveUserEmail
		// is first called.
		return setup.getUserConfig().get( "report.email." + module, "" );
	}

	protected void saveUserEmail( String module, String email )
	{
		setup.getUserConfig().set( "report.email." + module, email );
		// The config is written at once, so the address persists even if the client exits without
		// saving.
		setup.saveUserConfig();
	}
}
