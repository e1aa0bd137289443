/*
 * Holds the server address, login and version the client works with; getTransferData builds a new
 * TransferData from the three fixed connection values on each call.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.TransferData;

/**
 * Сервер, с которым работает клиент: адрес, пользователь, версия.
 */
public class DBInfo
{
	private final String serverUrl;
	private final String user;
	private final String password;
	/**
	 * The only mutable field, null until setServerVersion is called.
	 */
	private String serverVersion;

	public DBInfo( String serverUrl, String user, String password )
	{
		this.serverUrl = serverUrl;
		this.user = user;
		this.password = password;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	public String getUser()
	{
		return user;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public void setServerVersion( String serverVersion )
	{
		this.serverVersion = serverVersion;
	}

	public TransferData getTransferData()
	{
		return new TransferData( serverUrl, user, password );
	}
}
