/*
 * Form that fills one contract parameter on every contract from a text pattern, where each ${id}
 * stands for that contract's value of parameter id. doUtil checks that a parameter is chosen and
 * the pattern is non-empty, then passes both to the server merge utility via runUtil. doClearForm
 * empties the selection, the pattern and the result text.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.model.IdTitle;

/**
 * Заполняет текстовый параметр всех договоров по шаблону, в котором ${id} заменяется значением параметра id договора.
 */
public class ContractParameterMergePanel extends UtilPanel
{
	public static final String TITLE = "Объединение параметров договора";
	public static final String CARD_NAME = "contractParameterMerge";

	private PanelContractParameter parameter;
	/**
	 * The pattern text is sent as typed. As the help text describes, "${3}, ${4}" with parameter 3
	 * holding "Moscow" and parameter 4 holding "Lenina 1" yields "Moscow, Lenina 1".
	 */
	private BGTextField pattern = new BGTextField();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel columns = new JPanel(new GridLayout(1, 2, 10, 0));
		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, parameter = getContractParameterPanel("Заполняемый текстовый параметр:", new int[] { 1 }), 1.0);
		addRow(source, getTextPanel("Шаблон:", pattern), 0.0);
		// The help text also states that earlier values are removed, so a run overwrites the
		// parameter rather than adding to it.
		addRow(source, getHelpPanel("Описание:", "Значение параметра для каждого договора строится по шаблону: ${id} заменяется значением параметра с кодом id, например \"${3}, ${4}\". Прежние значения параметра удаляются."), 0.0);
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
		IdTitle item = parameter.getList().getSelectedValue();
		if (item == null)
		{
			ClientUtils.showErrorMessageDialog("Выберите параметр");
			return;
		}
		// This uses isEmpty, not isBlank, so a pattern of spaces only passes the check and is sent
		// as is.
		if (pattern.getText().isEmpty())
		{
			ClientUtils.showErrorMessageDialog("Укажите шаблон");
			return;
		}
		// The pattern goes untrimmed alongside the parameter id; there is no data payload, so
		// runUtil gets null for data.
		JSONObject config = new JSONObject()
			.put("parameterId", item.getId())
			.put("pattern", pattern.getText());
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterMergeUtil", null, config.toString());
	}

	@Override
	protected void doClearForm()
	{
		parameter.getList().clearSelection();
		pattern.setText("");
		importResult.setText("");
	}
}
