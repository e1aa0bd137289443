/*
 * A scheduled task that reports custom address records. It reads a count per parameter ID from
 * ContractParameterManager, names each counted address-type parameter through
 * ContractParameterPrefDao, and emails the resulting text. Both lookups share one pooled
 * connection, which try-with-resources closes. Mail goes out only when mail.to is non-empty and at
 * least one parameter line follows the fixed header, with the subject taken from mail.subject or a
 * default. Any exception is logged and kept in the inherited error field rather than thrown.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskCheckNewAddressCustom;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

public class TaskChekNewAddressCustom
	extends TaskBase
{
	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		try(Connection con = setup.getDBConnectionFromPool() )
		{
			ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con);

			StringBuilder report = new StringBuilder();
			report.append("Имеются новые необработанные адреса. \n");
			// length of the header alone, to detect whether anything was reported
			int headerLength = report.length();

			ContractParameterManager cpm = new ContractParameterManager(con);
			Map<Integer, Integer> paramsMap = cpm.getAddressCustomParam();

			if( paramsMap.size() > 0 )
			{
				List<ContractParameterPref> paramList = prefDao.getContractParameterPrefList( ContractParameterPrefType.TYPE_ADDRESS );

				for( ContractParameterPref p : paramList )
				{
					// paramsMap is keyed by parameter ID, so address parameters absent from it add
					// no line to the report.
					if( paramsMap.get( p.getId() ) != null )
						report.append( "Параметр \"" + p.getTitle() + "\" имеет пользовательских записей - " + String.valueOf( paramsMap.get( p.getId() ) ) + "\n" );
				}
			}

			String email = taskSetup.get("mail.to", null);
			if(email!=null && !email.isEmpty())
			{
				if( report.length() > headerLength )
				{
					new MailMsg(setup)
					.sendMessage
					(
						new MailTaskCheckNewAddressCustom()
						.setRecipients(email)
						.setSubject(taskSetup.get("mail.subject", "Имеются новые необработанные адреса"))
						.addTextPart("text", report.toString())
					);
				}
			}
		}
		catch(Exception ex)
		{
			logError( ex);
			error = ex;
		}
	}

	@Override
	public String getDescription()
	{
		return null;
	}

}
