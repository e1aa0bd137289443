/*
 * Form that rewrites one contract parameter's value on every contract by regular-expression
 * replacement. The user picks the parameter and types an expression and a replacement, which may
 * refer to groups as $1 and up. doUtil checks the selection and that the expression is non-empty,
 * then sends all three to the server update utility via runUtil. doClearForm resets the selection,
 * both fields and the result text.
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
 * Заменяет в значениях текстового параметра всех договоров совпадения регулярного выражения на замену.
 */
public class ContractParameterUpdatePanel extends UtilPanel
{
	public static final String TITLE = "Изменение текстового параметра";
	public static final String CARD_NAME = "contractParameterUpdate";

	private PanelContractParameter parameter;
	/**
	 * The regular expression to search for; it is sent untouched, so any escaping of special
	 * characters must be typed by the user.
	 */
	private BGTextField textFrom = new BGTextField();
	/**
	 * The replacement text; doUtil accepts it empty.
	 */
	private BGTextField textTo = new BGTextField();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel columns = new JPanel(new GridLayout(1, 2, 10, 0));
		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, parameter = getContractParameterPanel("Текстовый параметр:", new int[] { 1 }), 1.0);
		addRow(source, getTextPanel("Регулярное выражение (что заменить):", textFrom), 0.0);
		addRow(source, getTextPanel("Замена ($1... - группы выражения):", textTo), 0.0);
		addRow(source, getHelpPanel("Описание:", "Для каждого договора значение параметра заменяется: все совпадения выражения заменяются на указанный текст."), 0.0);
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
		// Only the expression is required and an empty replacement is not rejected. Per the help
		// text, matches are then replaced by nothing, so "\s+" with an empty replacement would
		// strip all whitespace.
		if (textFrom.getText().isEmpty())
		{
			ClientUtils.showErrorMessageDialog("Укажите регулярное выражение");
			return;
		}
		// Three keys are sent: parameterId, textFrom and textTo, with both texts as typed and
		// without trimming.
		JSONObject config = new JSONObject()
			.put("parameterId", item.getId())
			.put("textFrom", textFrom.getText())
			.put("textTo", textTo.getText());
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterUpdateUtil", null, config.toString());
	}

	@Override
	protected void doClearForm()
	{
		parameter.getList().clearSelection();
		textFrom.setText("");
		textTo.setText("");
		importResult.setText("");
	}
}
