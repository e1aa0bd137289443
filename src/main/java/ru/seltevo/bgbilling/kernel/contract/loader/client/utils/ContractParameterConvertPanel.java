/*
 * Swing form that picks a source and a target contract parameter plus a replace-or-append choice,
 * and passes them as JSON to the server-side parameter conversion utility. jbInit builds the
 * layout. doUtil checks both list selections, builds the config and calls runUtil. doClearForm
 * resets every input and the result text.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.model.IdTitle;
import javax.swing.JCheckBox;

/**
 * Копирует значение параметра договора в параметр другого типа (телефон, дата, e-mail, адрес) для всех договоров.
 */
public class ContractParameterConvertPanel extends UtilPanel
{
	public static final String TITLE = "Конвертация параметров договора";
	public static final String CARD_NAME = "contractParameterConvert";

	private PanelContractParameter sourceParameter;
	private PanelContractParameter targetParameter;
	/**
	 * Unchecked means append: doUtil sends mode "append" unless this box is ticked, and
	 * doClearForm returns it to that state.
	 */
	private JCheckBox replace = new JCheckBox("Заменить существующие значения (иначе - дополнить)");

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		// gridy RELATIVE places each component added to this panel below the previous one, so the
		// order of the three add calls sets the vertical order: title, columns, buttons.
		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		// Two columns of equal width with a 10 pixel gap: the parameter choices on the left, the
		// result panel on the right.
		JPanel columns = new JPanel(new GridLayout(1, 2, 10, 0));
		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, sourceParameter = getContractParameterPanel("Исходный параметр:", new int[] {}), 1.0);
		addRow(source, targetParameter = getContractParameterPanel("Параметр назначения (телефон, дата, e-mail, адрес):", new int[] {}), 1.0);
		addRow(source, replace, 0.0);
		columns.add(source);
		columns.add(getImportResultPanel());

		// Only this row has vertical weight 1.0, so it takes all extra height while the title and
		// button rows keep their preferred size.
		add(columns, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(15,5,2,5),0,0));
		add(getButtonPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
	}

	@Override
	protected void doUtil()
	{
		IdTitle sourceItem = sourceParameter.getList().getSelectedValue();
		IdTitle targetItem = targetParameter.getList().getSelectedValue();
		// Both selections are required; if either is missing the user sees a dialog and no request
		// is sent.
		if (sourceItem == null || targetItem == null)
		{
			ClientUtils.showErrorMessageDialog("Выберите исходный параметр и параметр назначения");
			return;
		}
		// Only ids and the mode are sent. For example, source 12 and target 15 with the box ticked
		// give sourceParameterId 12, targetParameterId 15 and mode "replace".
		JSONObject config = new JSONObject()
			.put("sourceParameterId", sourceItem.getId())
			.put("targetParameterId", targetItem.getId())
			.put("mode", replace.isSelected() ? "replace" : "append");
		// No import data is involved, so the data argument is null and everything travels in the
		// config string.
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderParameterConvertUtil", null, config.toString());
	}

	@Override
	protected void doClearForm()
	{
		sourceParameter.getList().clearSelection();
		targetParameter.getList().clearSelection();
		replace.setSelected(false);
		importResult.setText("");
	}
}
