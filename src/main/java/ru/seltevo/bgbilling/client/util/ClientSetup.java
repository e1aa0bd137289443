/*
 * Holds string settings in a Properties map, optionally backed by a UTF-8 file. The shared
 * instance has no file, so it lives only in memory. setUser creates a second, file-backed
 * ClientSetup for the signed-in user, and saveUserConfig writes that one back. Typed getters parse
 * the stored text and fall back to a default.
 */
package ru.seltevo.bgbilling.client.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Настройки клиента: параметры client.gui.* с сервера, локальные конфигурации и настройки пользователя
 * (файл в папке локальных настроек).
 */
public class ClientSetup
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Built without a file, so its save does nothing and its values are lost on exit.
	 */
	private static ClientSetup instance = new ClientSetup( null );

	private final Properties properties = new Properties();
	private final File file;
	private ClientSetup userConfig;
	private int userId = -1;
	private String userName;

	private ClientSetup( File file )
	{
		this.file = file;
		// A missing file leaves the map empty; a read error is only logged, so construction never
		// fails on I/O.
		if( file != null && file.exists() )
		{
			try( Reader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) )
			{
				properties.load( reader );
			}
			catch( IOException ex )
			{
				logger.error( ex.getMessage(), ex );
			}
		}
	}

	public static ClientSetup getInstance()
	{
		return instance;
	}

	/**
	 * Начало сеанса пользователя: настройки пользователя читаются из его файла.
	 */
	public void setUser( int userId, String userName, String host )
	{
		this.userId = userId;
		this.userName = userName;
		userConfig = new ClientSetup( new File( ClientUtils.getLocalSettingFolder(), userName + "@" + host.replace( ':', '_' ) + ".properties" ) );
	}

	public int getUserId()
	{
		return userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public ClientSetup getUserConfig()
	{
		// Without setUser, a fileless config is created here, so saveUserConfig then writes
		// nothing.
		if( userConfig == null )
		{
			userConfig = new ClientSetup( null );
		}
		return userConfig;
	}

	public void saveUserConfig()
	{
		getUserConfig().save();
	}

	private void save()
	{
		if( file == null )
		{
			return;
		}
		try( Writer writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) )
		{
			properties.store( writer, null );
		}
		catch( IOException ex )
		{
			logger.error( ex.getMessage(), ex );
		}
	}

	public String get( String key )
	{
		return properties.getProperty( key );
	}

	public String get( String key, String defaultValue )
	{
		return properties.getProperty( key, defaultValue );
	}

	public int getInt( String key, int defaultValue )
	{
		try
		{
			// A missing key yields "", whose parse fails, so absent and non-numeric values both
			// return the default; " 42 " parses as 42.
			return Integer.parseInt( properties.getProperty( key, "" ).trim() );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	}

	public boolean getBoolean( String key, boolean defaultValue )
	{
		String value = properties.getProperty( key );
		if( value == null || value.isBlank() )
		{
			return defaultValue;
		}
		value = value.trim();
		// Only 1, true or yes (case-insensitive) count as true; any other non-blank text, such as
		// "0" or "on", is false.
		return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value );
	}

	public void set( String key, String value )
	{
		if( value == null )
		{
			properties.remove( key );
		}
		else
		{
			properties.setProperty( key, value );
		}
	}

	/**
	 * Файл локальной конфигурации с номером id (1..999): local_001.config, как их ищет LocalServiceConfig.
	 */
	public static File getLocalConfigFile( int id )
	{
		return new File( ClientUtils.getLocalSettingFolder(), String.format( "local_%03d.config", id ) );
	}

	/**
	 * Текст локальной конфигурации без строки заголовка (название, время, пользователь).
	 */
	public static String getLocalConfig( int id )
	{
		File file = getLocalConfigFile( id );
		if( !file.exists() )
		{
			return "";
		}
		try
		{
			String text = Files.readString( file.toPath(), StandardCharsets.UTF_8 );
			// If there is no newline, indexOf gives -1, so the whole text is returned; with
			// "title\nbody" only "body" remains.
			return text.substring( text.indexOf( '\n' ) + 1 );
		}
		catch( IOException ex )
		{
			logger.error( ex.getMessage(), ex );
			return "";
		}
	}
}
