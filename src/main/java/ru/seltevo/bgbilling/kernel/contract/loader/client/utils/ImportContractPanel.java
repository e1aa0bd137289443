/*
 * Form for creating contracts in bulk from delimited text with a header row, typed in or loaded
 * from a file. The user sets the contract template or a per-row template column, the separator,
 * the columns holding number, date and password, and a mapping of columns to parameter codes.
 * doUtil validates these, parses the mapping into a JSON array, builds the config and calls the
 * loader service directly, putting the returned text into the result area. The refresh action
 * loads the template list into the combo box.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Импорт договоров из CSV с заголовком: договоры создаются по шаблону, названия столбцов задают
 * номер, дату, пароль договора и значения его параметров.
 */
public class ImportContractPanel extends UtilPanel
{
	public static final String TITLE = "Импорт договоров";
	public static final String CARD_NAME = "importContract";

	/**
	 * Both the data panel and the file panel are handed this same reference, and doUtil reads the
	 * import text only from here.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();
	private BGUComboBox<IdTitle> contractPatterns = new BGUComboBox<>();
	/**
	 * When ticked, no template needs to be chosen in the combo box, because the check in doUtil is
	 * skipped.
	 */
	private JCheckBox patternFromField = new JCheckBox("Шаблон из столбца contractPatternId");
	private BGTextField fieldSeparator = new BGTextField(",");
	private BGTextField titleField = new BGTextField();
	private BGTextField dateField = new BGTextField();
	/**
	 * Default date format; it is sent only together with a date column name.
	 */
	private BGTextField datePattern = new BGTextField("dd.MM.yyyy");
	private BGTextField passwordField = new BGTextField();
	private JTextArea paramMapping = new JTextArea(5, 30);
	private JCheckBox contractClear = new JCheckBox("Удалить договоры перед импортом");

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, getDataPanel(data), 1.0);
		addRow(source, getFilePanel(data), 0.0);
		addRow(source, new JLabel("Шаблон договора:"), 0.0);
		addRow(source, contractPatterns, 0.0);
		addRow(source, patternFromField, 0.0);
		addRow(source, getTextPanel("Разделитель полей:", fieldSeparator), 0.0);
		addRow(source, getTextPanel("Столбец с номером договора:", titleField), 0.0);
		addRow(source, getTextPanel("Столбец с датой договора:", dateField), 0.0);
		addRow(source, getTextPanel("Формат даты:", datePattern), 0.0);
		addRow(source, getTextPanel("Столбец с паролем (пусто - сгенерировать):", passwordField), 0.0);

		JPanel params = new JPanel(new GridBagLayout());
		// "parameter" is nine characters long, so per this help text a column "parameterТелефон"
		// mapped to -1 gives a text parameter titled "Телефон".
		addRow(params, getHelpPanel("Параметры:", "Строки вида СТОЛБЕЦ=КОД_ПАРАМЕТРА. Код -1 создает текстовый параметр с названием столбца без первых 9 символов (например, столбец \"parameter" + "Телефон\")."), 0.0);
		addRow(params, new JScrollPane(paramMapping), 0.3);
		addRow(params, getPanelContractParameters(new int[] {}), 0.4);
		addRow(params, contractClear, 0.0);
		addRow(params, getImportResultPanel(), 0.3);

		JPanel columns = new JPanel(new GridLayout(1, 2, 10, 0));
		columns.add(source);
		columns.add(params);

		add(columns, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(15,5,2,5),0,0));
		add(getButtonPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
	}

	@Override
	protected void doUtil()
	{
		if (Utils.isBlankString(data.get()))
		{
			ClientUtils.showErrorMessageDialog("Укажите данные для импорта");
			return;
		}
		IdTitle pattern = contractPatterns.getSelectedItem();
		// A template is needed unless the per-row column option is on; a null selection or an id
		// of zero or below counts as none chosen.
		if ((pattern == null || pattern.getId() <= 0) && !patternFromField.isSelected())
		{
			ClientUtils.showErrorMessageDialog("Выберите шаблон договора");
			return;
		}
		if (fieldSeparator.getText().isEmpty())
		{
			ClientUtils.showErrorMessageDialog("Укажите разделитель полей");
			return;
		}

		JSONArray contractParams = new JSONArray();
		// Parses one mapping per line: "phone=5" gives name "phone" and value 5, and "a=b=-1"
		// splits at the last '=' into name "a=b" and value -1.
		for (String line : paramMapping.getText().split("\n"))
		{
			int pos = line.lastIndexOf('=');
			// Blank lines are skipped, so empty gaps between mapping lines are allowed.
			if (line.isBlank())
			{
				continue;
			}
			// pos < 1 rejects a line with no '=' (pos -1) and one with an empty column name ("=5"
			// has pos 0). The value must be an optional minus followed by digits, so "phone=x"
			// aborts the whole run with an error dialog.
			if (pos < 1 || !line.substring(pos + 1).trim().matches("-?\\d+"))
			{
				ClientUtils.showErrorMessageDialog("Неверная строка соответствия параметров: " + line);
				return;
			}
			contractParams.put(new JSONObject().put("name", line.substring(0, pos).trim()).put("value", Integer.parseInt(line.substring(pos + 1).trim())));
		}

		// contractPatternId falls back to 0 when nothing is selected, which can only get past the
		// earlier check with the per-row option ticked.
		JSONObject config = new JSONObject()
			.put("fieldSeparator", fieldSeparator.getText())
			.put("contractPattern", new JSONObject()
				.put("contractPatternId", pattern != null ? pattern.getId() : 0)
				.put("fieldContractPatternId", patternFromField.isSelected()))
			.put("contractParams", contractParams)
			.put("contractClear", new JSONObject().put("value", contractClear.isSelected()));
		// The title, date and password sections are added only for non-blank column names,
		// trimmed, so an empty field leaves the key out rather than sending it empty.
		if (!titleField.getText().isBlank())
		{
			config.put("contractTitle", new JSONObject().put("field", titleField.getText().trim()));
		}
		if (!dateField.getText().isBlank())
		{
			// The date format is trimmed and travels only inside the contractDate section.
			config.put("contractDate", new JSONObject().put("field", dateField.getText().trim()).put("fieldPattern", datePattern.getText().trim()));
		}
		if (!passwordField.getText().isBlank())
		{
			config.put("contractPassword", new JSONObject().put("field", passwordField.getText().trim()));
		}
		try
		{
			// Unlike the other forms, this calls the loader service itself and writes the returned
			// text into importResult. An exception is shown in a dialog, and the result text then
			// stays as it was.
			importResult.setText(getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil", data.get(), config.toString()));
		}
		catch(Exception e)
		{
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	@Override
	protected void initActions()
	{
		// The refresh handler puts IdTitle.NO_SELECT first, then the server's contract templates,
		// and replaces whatever the combo box held.
		new BGActionRefresh(this, e -> {
			List<IdTitle> items = new ArrayList<>();
			items.add(IdTitle.NO_SELECT);
			items.addAll(getLoaderService().getContractPatternList());
			contractPatterns.setData(items);
		});
	}
}
