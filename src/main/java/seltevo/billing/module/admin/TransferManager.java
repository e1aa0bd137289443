package seltevo.billing.module.admin;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

/**
 * Вызов XML-действия сервера.
 */
public class TransferManager
{
	private static TransferData transferData()
	{
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		if( dbInfo == null )
		{
			// This is thrown inside the callers' try, so the user sees an error dialog and the
			// caller gets null.
			throw new IllegalStateException( "Нет соединения с сервером" );
		}
		return dbInfo.getTransferData();
	}

	/**
	 * Ответ сервера как XML-документ; статус, отличный от ok, показывает сообщение сервера;
	 * при ошибке связи показывает ошибку и возвращает null.
	 */
	public static Document getDocument( Request request )
	{
		try
		{
			TransferData data = transferData();
			data.postData( request );
			Document document = data.getDocument();
			// The status message is shown before returning, so a non-ok answer still returns its
			// document.
			ClientUtils.showStatusMessage( document );
			return document;
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return null;
		}
	}

	/**
	 * Ответ сервера как текст (например, HTML отчета).
	 */
	public static String getString( Request request )
	{
		try
		{
			TransferData data = transferData();
			data.postData( request );
			// Unlike getDocument, no status message is shown for a text answer.
			return data.getString();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return null;
		}
	}
}
