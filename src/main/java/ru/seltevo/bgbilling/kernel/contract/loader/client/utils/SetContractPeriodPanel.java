/*
 * Collects contract period records as tab-separated text and hands that text to a server-side
 * handler. The text is typed in or loaded from a file. jbInit gives the data panel and the file
 * panel the same AtomicReference, and doUtil reads its content from that reference. doUtil refuses
 * blank input and otherwise sends the text with an empty config.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;

/**
 * Установка дат начала и окончания договоров по списку.
 */
public class SetContractPeriodPanel extends UtilPanel
{
	public static final String TITLE = "Установка периода договоров";
	public static final String CARD_NAME = "setContractPeriod";

	/**
	 * Holds the record text; it is passed to both input panels in jbInit, and within this class it
	 * is read only in doUtil.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, getHelpPanel("Формат записей:", "НОМЕР_ДОГОВОРА<TAB>ДАТА_НАЧАЛА<TAB>ДАТА_ОКОНЧАНИЯ\nДаты в формате дд.мм.гггг, пустая дата окончания - договор бессрочный."), 0.0);
		addRow(source, getDataPanel(data), 1.0);
		addRow(source, getFilePanel(data), 0.0);

		JPanel columns = new JPanel(new GridLayout(1, 2, 10, 0));
		columns.add(source);
		columns.add(getImportResultPanel());

		add(columns, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(15,5,2,5),0,0));
		add(getButtonPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
	}

	@Override
	protected void doUtil()
	{
		// Blank text stops here with an error dialog, before any handler call.
		if (Utils.isBlankString(data.get()))
		{
			ClientUtils.showErrorMessageDialog("Укажите данные для импорта");
			return;
		}
		// The config has no keys and serializes to {}, so everything the handler needs comes from
		// the rows: contract number, start date, and an optional end date.
		JSONObject config = new JSONObject();
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderSetContractPeriodUtil", data.get(), config.toString());
	}
}
