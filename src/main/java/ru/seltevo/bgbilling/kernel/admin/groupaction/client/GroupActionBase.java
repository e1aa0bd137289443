package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.LayoutManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.admin.TransferManager;

/**
 * Групповая операция над договорами ({@link ContractGroupOperation}): своя панель параметров,
 * загрузка её данных (setData) и выполнение над списком кодов договоров через запятую.
 */
public abstract class GroupActionBase
	extends BGUPanel
{
	/**
	 * Загруженные списки операций (скрипты, шаблоны...), общие для всех операций экрана.
	 */
	protected static Map<String, Element> elements = new ConcurrentHashMap<>();

	public GroupActionBase( LayoutManager layout )
	{
		super( layout );
	}

	/**
	 * Загрузка справочников панели; вызывается при выборе операции (у операции без справочников
	 * загружать нечего).
	 */
	protected void setData()
	{
	}

	/**
	 * Выполнение операции над договорами cids ("1,2,3"); true - выполнена.
	 */
	protected abstract boolean doItemOperation( String cids );

	/**
	 * The title appears in the operation list and in the confirm and result messages.
	 */
	protected abstract String getOperationTitle();

	/**
	 * Пояснение к операции (нередактируемый текст).
	 */
	protected JTextArea getTextArea( String text )
	{
		JTextArea area = new JTextArea( text );
		area.setEditable( false );
		area.setLineWrap( true );
		area.setWrapStyleWord( true );
		// The panel background makes the read-only text look like a label rather than an input.
		area.setBackground( UIManager.getColor( "Panel.background" ) );
		return area;
	}

	/**
	 * Тарифные планы (XML tariff/ListTariffPlans): showUsed 1 - используемые, 2 - все.
	 */
	protected Element getTariffs( String showUsed )
	{
		Request request = new Request().setModule( "tariff" ).setAction( "ListTariffPlans" ).setAttribute( "showUsed", showUsed );
		Document doc = TransferManager.getDocument( request );
		// Returns null when the reply fails the status check, so callers must handle a missing
		// list.
		return ClientUtils.checkStatus( doc ) ? XMLUtils.selectElement( doc, "//tariffPlans" ) : null;
	}

	@Override
	public String toString()
	{
		// JList draws an operation by toString, so the list shows the operation title.
		return getOperationTitle();
	}
}
