/*
 * Form that loads values of one chosen contract parameter from lines pairing a contract number
 * with a value, separated by a tab as the help text shows. The text comes from the data or file
 * panel through the shared data reference. doUtil requires a parameter and non-blank data, then
 * sends the data and the parameter id to the server import utility via runUtil.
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
import ru.seltevo.common.model.IdTitle;

/**
 * Импорт значений параметра договоров по списку "номер договора - значение".
 */
public class ImportContractParameter extends UtilPanel
{
	public static final String TITLE = "Импорт параметров договоров";
	public static final String CARD_NAME = "importContractParameter";

	/**
	 * Both getDataPanel and getFilePanel are handed this one reference, and doUtil reads the
	 * import text only from it.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();
	private PanelContractParameter parameter;

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, parameter = getContractParameterPanel("Параметр:", new int[] {}), 1.0);
		addRow(source, getHelpPanel("Формат записей:", "НОМЕР_ДОГОВОРА<TAB>ЗНАЧЕНИЕ"), 0.0);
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
		// The checks run parameter first, then data, so with both missing only the parameter error
		// appears.
		IdTitle item = parameter.getList().getSelectedValue();
		if (item == null)
		{
			ClientUtils.showErrorMessageDialog("Выберите параметр");
			return;
		}
		if (Utils.isBlankString(data.get()))
		{
			ClientUtils.showErrorMessageDialog("Укажите данные для импорта");
			return;
		}
		// The raw data goes to runUtil as its own argument; the config holds just the parameter
		// id.
		JSONObject config = new JSONObject()
			.put("parameterId", item.getId());
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractParameterUtil", data.get(), config.toString());
	}
}
