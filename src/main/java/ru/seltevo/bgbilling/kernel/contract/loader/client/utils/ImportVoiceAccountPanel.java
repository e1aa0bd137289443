/*
 * Builds a form for importing voice accounts. The user first picks a voice module, which loads
 * that module's account types into the second combo. Picking a type fills the info area with the
 * expected tab-separated column layout and a sample line. The data and file panels share one
 * reference holding the text to import. doUtil sends that text with a JSON config of the module
 * and type ids to the server-side loader, and shows the returned text in the result area.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccountType;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;
import ru.seltevo.common.model.IdTitle;

public class ImportVoiceAccountPanel extends UtilPanel
{
	public static final String TITLE = "Импорт аккаунтов Voice";
	public static final String CARD_NAME = "importVoiceAccount";

	/**
	 * Last account type fetched by setInfo; it is overwritten on every valid type selection.
	 */
	private VoiceAccountType voiceAccountType;
	private JTextArea info = new JTextArea(6, 30);
	private BGUComboBox<IdTitle> voiceModules = new BGUComboBox<>();
	private BGUComboBox<IdTitle> voiceAccountTypes = new BGUComboBox<>();
	/**
	 * Holds the text to import. The same reference goes to both the data panel and the file panel,
	 * and doUtil reads it when the import runs.
	 */
	private AtomicReference<String> data = new AtomicReference<String>();

	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		// Weight 1.0 in both directions lets the two-column body take all spare space, while the
		// title and button rows keep their preferred height.
		add(getColumnPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(15,5,2,5),0,0));
		add(getButtonPanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
	}

	private JPanel getColumnPanel()
	{
		// One row with two equal columns and a 10-pixel gap: source inputs on the left, import
		// result on the right.
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));

		panel.add(getSourcePanel());

		panel.add(getImportResultPanel());

		return panel;
	}

	private JPanel getSourcePanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(getVoiceAccountTypePanel(), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));

		panel.add(getInfoPanel(info), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));

		// Only the data panel gets vertical weight, so it grows with the window while the
		// selectors, info and file rows keep their size.
		panel.add(getDataPanel(data), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
		panel.add(getFilePanel(data), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,5,5),0,0));

		return panel;
	}

	private JPanel getVoiceAccountTypePanel()
	{
		// Only SELECTED events count, so a DESELECTED event for the previous item does not trigger
		// a second reload.
		voiceModules.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				loadVoiceAccountTypes();
			}
		});
		voiceAccountTypes.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				setInfo();
			}
		});

		// Called once while the panel is built, so the type combo is filled before any module is
		// chosen; at that point it may hold only the no-select entry.
		loadVoiceAccountTypes();

		JPanel panel = new JPanel(
				new GridBagLayout());
		panel.add(new JLabel("Модуль телефонии:"), new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,0,5),0,0));
		panel.add(new JLabel("Тип аккаунта:"), new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,0,5),0,0));

		panel.add(voiceModules, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,5,5,5),0,0));
		panel.add(voiceAccountTypes, new GridBagConstraints(1,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,5,5,5),0,0));

		return panel;
	}

	private void loadVoiceAccountTypes()
	{
		// The list always starts with IdTitle.NO_SELECT. Types are requested only for a module
		// with a positive id, so the "--- не выбран ---" entry (id 0) leaves just that one item.
		Async.of((ThrowingRunnable) () -> {
			List<IdTitle> items = new ArrayList<>();
			items.add(IdTitle.NO_SELECT);
			// получаем данные выбранного модуля
			IdTitle module = voiceModules.getSelectedItem();
			if (module != null && module.getId() > 0)
			{
				//выполняем запрос данных
				tryCall(() -> items.addAll(getWebService(VoiceAccountService.class, module.getId()).voiceAccountSpecTitleList()));
			}
			voiceAccountTypes.setData(items);
		});
	}

	/**
	 * Builds the column header and the sample line in step. Optional columns are added in a fixed
	 * order: phone, lines, login/password, then comment. For example, a type that needs phone and
	 * login but not lines gives
	 * НОМЕР_ДОГОВОРА<TAB>ДАТА_НАЧАЛА<TAB>НОМЕР_ТЕЛЕФОНА<TAB>ЛОГИН<TAB>ПАРОЛЬ<TAB>КОММЕНТАРИЙ.
	 */
	private void setInfo()
	{
		String text = "";
		String textSample = "";
		IdTitle voiceServTypeItem = voiceAccountTypes.getSelectedItem();
		// With no type chosen (id 0 or less), or if the type fetch throws, both strings stay empty
		// and the area shows only the sample heading.
		if (voiceServTypeItem != null && voiceServTypeItem.getId() > 0)
		{
			//получаем данные выбранного модуля
			IdTitle module = voiceModules.getSelectedItem();
			try
			{
				// пробуем получить тип аккаунта
				voiceAccountType = getWebService(VoiceAccountService.class, module.getId()).voiceAccountTypeGet(voiceServTypeItem.getId());

				text += "НОМЕР_ДОГОВОРА<TAB>ДАТА_НАЧАЛА";
				textSample += "A0001   2025-02-01";

				if (voiceAccountType.isNeedPhone())
				{
					text += "<TAB>НОМЕР_ТЕЛЕФОНА";
					textSample += "    79001234567";
				}
				if (voiceAccountType.isNeedLines())
				{
					text += "<TAB>КОЛИЧЕСТВО_ЛИНИЙ";
					textSample += "    2";
				}
				if (voiceAccountType.isNeedLogin())
				{
					text += "<TAB>ЛОГИН<TAB>ПАРОЛЬ";
					textSample += "    login    password";
				}
				text += "<TAB>КОММЕНТАРИЙ";
				textSample += "    комментарий аккаунта";
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		info.setText(text + "\n\nПример:\n" + textSample);
	}

	@Override
	protected void doUtil()
	{
		// получаем данные выбранного модуля
		IdTitle module = voiceModules.getSelectedItem();
		// The module is checked before the type, so when neither is chosen only the module message
		// appears.
		if (module != null && module.getId() != 0)
		{
			//получаем данные выбранного типа аккаунта
			IdTitle voiceAccountTypeItem = voiceAccountTypes.getSelectedItem();
			if (voiceAccountTypeItem != null && voiceAccountTypeItem.getId() != 0)
			{
				// создаём конфиг
				JSONObject config = new JSONObject()
						.put("moduleId", module.getId())
						.put("voiceAccountTypeId", voiceAccountTypeItem.getId());
				try
				{
					// The server's reply replaces whatever the result area held before.
					importResult.setText(getLoaderService().doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportVoiceServUtil", data.get(), config.toString()));
				}
				catch(Exception e)
				{
					ClientUtils.showErrorMessageDialog(e);
				}
			}
			else
				ClientUtils.showErrorMessageDialog("Выберите тип аккаунта");
		}
		else
		{
			ClientUtils.showErrorMessageDialog("Выберите модуль");
		}
	}

	protected void initActions()
	{
		// The refresh action rebuilds the module list: an id-0 placeholder followed by each module
		// returned for the name "voice", each converted to IdTitle.
		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			List<IdTitle> inetModuleItems = new ArrayList<>();
			inetModuleItems.add(new IdTitle(0, "--- не выбран ---"));
			inetModuleItems.addAll(getWebService(ModuleService.class, 0).moduleByNameList("voice").stream().map(IdTitle::toIdTitle).toList());
			voiceModules.setData(inetModuleItems);
		});
	}
}
