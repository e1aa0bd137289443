/*
 * Holds one process-wide instance that stores the DBInfo of the active session; it returns null
 * until one is set.
 */
package seltevo.billing.module.common;

import seltevo.billing.module.admin.DBInfo;

/**
 * Хранит сервер текущего сеанса.
 */
public class DBInfoManager
{
	private static final DBInfoManager manager = new DBInfoManager();

	/**
	 * volatile so that a value set on one thread is seen by readers on other threads.
	 */
	private volatile DBInfo activeDBInfo;

	public static DBInfoManager getManager()
	{
		return manager;
	}

	public DBInfo getActiveDBInfo()
	{
		return activeDBInfo;
	}

	public void setActiveDBInfo( DBInfo activeDBInfo )
	{
		this.activeDBInfo = activeDBInfo;
	}
}
