/*
 * Builds a utility panel where the operator picks one Phone module and one Voice module, then
 * sends their ids to a server-side handler with no row data. initActions registers a refresh
 * action that loads both module lists, each headed by an id-0 placeholder. doUtil rejects any
 * selection whose id is not positive, so a run can only succeed after a refresh has filled the
 * combos and the operator has picked a real entry in each. The layout puts the selectors and the
 * shared import-result panel side by side, above the button panel.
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
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Перенос точек подключения модуля Phone в аккаунты модуля Voice.
 */
public class MovePhonePointToVoiceAccountPanel extends UtilPanel
{
	public static final String TITLE = "Перенос точек Phone в аккаунты Voice";
	public static final String CARD_NAME = "movePhonePointToVoiceAccount";

	private AtomicReference<String> data = new AtomicReference<String>();
	/**
	 * The refresh action fills this with modules named "phone"; the chosen id becomes
	 * phoneModuleId in the config.
	 */
	private BGUComboBox<IdTitle> phoneModules = new BGUComboBox<>();
	private BGUComboBox<IdTitle> voiceModules = new BGUComboBox<>();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		// Rows stack through RELATIVE gridy: the title first, then the two-column body, which
		// alone takes vertical weight, then the buttons.
		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, new JLabel("Модуль Phone:"), 0.0);
		addRow(source, phoneModules, 0.0);
		addRow(source, new JLabel("Модуль Voice:"), 0.0);
		addRow(source, voiceModules, 0.0);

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
		IdTitle phoneModulesItem = phoneModules.getSelectedItem();
		// Both an empty combo (null item) and the id-0 placeholder end here, so nothing is sent
		// until a real module is chosen.
		if (phoneModulesItem == null || phoneModulesItem.getId() <= 0)
		{
			ClientUtils.showErrorMessageDialog("Выберите модуль Phone");
			return;
		}
		IdTitle voiceModulesItem = voiceModules.getSelectedItem();
		if (voiceModulesItem == null || voiceModulesItem.getId() <= 0)
		{
			ClientUtils.showErrorMessageDialog("Выберите модуль Voice");
			return;
		}
		JSONObject config = new JSONObject()
			.put("phoneModuleId", phoneModulesItem.getId())
			.put("voiceModuleId", voiceModulesItem.getId());
		// Data is null because the handler gets only the two ids in the config, for example
		// {"phoneModuleId":3,"voiceModuleId":5}.
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderMovePhonePointToVoiceAccountUtil", null, config.toString());
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			List<IdTitle> phoneModulesItems = new ArrayList<>();
			phoneModulesItems.add(new IdTitle(0, "--- не выбран ---"));
			phoneModulesItems.addAll(getWebService(ModuleService.class, 0).moduleByNameList("phone").stream().map(IdTitle::toIdTitle).toList());
			phoneModules.setData(phoneModulesItems);
			List<IdTitle> voiceModulesItems = new ArrayList<>();
			voiceModulesItems.add(new IdTitle(0, "--- не выбран ---"));
			voiceModulesItems.addAll(getWebService(ModuleService.class, 0).moduleByNameList("voice").stream().map(IdTitle::toIdTitle).toList());
			voiceModules.setData(voiceModulesItems);
		});
	}
}
