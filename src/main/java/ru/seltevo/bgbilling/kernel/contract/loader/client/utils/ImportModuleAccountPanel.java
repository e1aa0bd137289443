/*
 * Shared base for forms that import module accounts (services) of contracts from text lines. A
 * subclass passes the title, module name, combo label, record format and server utility class to
 * the constructor. jbInit lays these out, and the refresh action fills the module list with what
 * the module service returns for that name. doUtil checks the chosen module and the data, then
 * sends the data and the module id to that utility via runUtil.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Импорт аккаунтов (сервисов) модуля договоров: модуль выбирается из установленных с именем moduleName,
 * записи разбирает серверная утилита utilClass.
 */
public abstract class ImportModuleAccountPanel extends UtilPanel
{
	/**
	 * Constructor values, fixed per subclass: title, moduleLabel and format feed the layout,
	 * moduleName feeds the refresh query, and utilClass names the server class called.
	 */
	private final String title;
	private final String moduleName;
	private final String moduleLabel;
	private final String format;
	private final String utilClass;

	/**
	 * The data panel and the file panel share this reference; doUtil sends its text as the import
	 * data.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();
	private BGUComboBox<IdTitle> modules = new BGUComboBox<>();

	protected ImportModuleAccountPanel(String title, String moduleName, String moduleLabel, String format, String utilClass)
	{
		this.title = title;
		this.moduleName = moduleName;
		this.moduleLabel = moduleLabel;
		this.format = format;
		this.utilClass = utilClass;
	}

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(title), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, new JLabel(moduleLabel), 0.0);
		addRow(source, modules, 0.0);
		addRow(source, getHelpPanel("Формат записей:", format), 0.0);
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
		IdTitle module = modules.getSelectedItem();
		// The placeholder added by the refresh handler has id 0, so it fails this check just like
		// an empty selection.
		if (module == null || module.getId() <= 0)
		{
			ClientUtils.showErrorMessageDialog("Выберите модуль");
			return;
		}
		if (Utils.isBlankString(data.get()))
		{
			ClientUtils.showErrorMessageDialog("Укажите данные для импорта");
			return;
		}
		JSONObject config = new JSONObject()
			.put("moduleId", module.getId());
		// The server class comes from the subclass, such as the Inet panel's utility; the config
		// carries only the module id.
		runUtil(utilClass, data.get(), config.toString());
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			List<IdTitle> items = new ArrayList<>();
			// The placeholder entry goes first so that no module is preselected; doUtil rejects
			// its id of 0.
			items.add(new IdTitle(0, "--- не выбран ---"));
			// Modules returned for moduleName are converted with IdTitle::toIdTitle and appended
			// after the placeholder.
			items.addAll(getWebService(ModuleService.class, 0).moduleByNameList(moduleName).stream().map(IdTitle::toIdTitle).toList());
			modules.setData(items);
		});
	}
}
