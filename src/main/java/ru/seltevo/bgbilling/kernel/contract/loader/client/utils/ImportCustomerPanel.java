/*
 * Form for importing contract payers from tab-separated lines, one payer per line, either private
 * persons or legal entities with the column layouts shown in the help text. The type combo box
 * gets its two fixed entries from the refresh action. doUtil requires non-blank data, maps the
 * chosen type to a short code and sends data and config to the server utility through runUtil.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Импорт плательщиков договоров: для каждой строки плательщик указанного типа создаётся и привязывается к договору.
 */
public class ImportCustomerPanel extends UtilPanel
{
	public static final String TITLE = "Импорт плательщиков";
	public static final String CARD_NAME = "importCustomer";

	private AtomicReference<String> data = new AtomicReference<String>();
	/**
	 * Holds id 0 for a private person and id 1 for a legal entity, filled by the refresh handler.
	 */
	private BGUComboBox<IdTitle> customerType = new BGUComboBox<>();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, new JLabel("Тип плательщика:"), 0.0);
		addRow(source, customerType, 0.0);
		// Two record layouts, one per payer type; the chosen type in the combo box tells which
		// layout the lines follow.
		addRow(source, getHelpPanel("Формат записей:", "Физическое лицо: НОМЕР_ДОГОВОРА<TAB>ФАМИЛИЯ<TAB>ИМЯ<TAB>ОТЧЕСТВО<TAB>ДАТА_РОЖДЕНИЯ\nЮридическое лицо: НОМЕР_ДОГОВОРА<TAB>НАИМЕНОВАНИЕ<TAB>ИНН<TAB>КПП<TAB>ОГРН<TAB>ЮРИДИЧЕСКИЙ_АДРЕС"), 0.0);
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
		// Only the data is checked; the type is read straight from the combo box.
		if (Utils.isBlankString(data.get()))
		{
			ClientUtils.showErrorMessageDialog("Укажите данные для импорта");
			return;
		}
		// Id 1 maps to "jur" and any other id to "fiz". Choosing "Юридическое лицо" (id 1) sends
		// customerType "jur", and "Физическое лицо" (id 0) sends "fiz".
		JSONObject config = new JSONObject()
			.put("customerType", customerType.getSelectedItem().getId() == 1 ? "jur" : "fiz");
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportCustomerUtil", data.get(), config.toString());
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			// The list is fixed in code, not fetched from the server, and List.of makes it
			// unmodifiable; its ids must stay 0 and 1 to match the mapping in doUtil.
			customerType.setData(List.of(new IdTitle(0, "Физическое лицо"), new IdTitle(1, "Юридическое лицо")));
		});
	}
}
