/*
 * Gathers the inputs for a balance update run and passes them to a server-side handler. The inputs
 * are optional tab-separated contract/amount text, an optional contract parameter to read amounts
 * from, a date, a charge type, a payment type and a comment. jbInit must run before doUtil or
 * doClearForm, because it assigns the parameter panel that both of them dereference. doUtil
 * validates in a fixed order: first a source of amounts, then a dd.mm.yyyy date, then both types,
 * and it stops at the first failure. The refresh action fills both type combos from their
 * directories, each headed by IdTitle.NO_SELECT.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Установка баланса договоров: положительная сумма вносится платежом, отрицательная - расходом,
 * в месяце указанной даты. Суммы берутся из строк "НОМЕР_ДОГОВОРА<TAB>СУММА" или, если данных нет,
 * из текстового параметра договоров.
 */
public class UpdateBalancePanel extends UtilPanel
{
	public static final String TITLE = "Установка баланса договоров";
	public static final String CARD_NAME = "updateBalance";

	private AtomicReference<String> data = new AtomicReference<String>();
	/**
	 * This is assigned inside the addRow call in jbInit and stays null until then.
	 */
	private PanelContractParameter parameter;
	private BGTextField date = new BGTextField();
	private BGUComboBox<IdTitle> chargeTypes = new BGUComboBox<>();
	private BGUComboBox<IdTitle> paymentTypes = new BGUComboBox<>();
	private BGTextField comment = new BGTextField();

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,2,5),0,0));

		JPanel source = new JPanel(new GridBagLayout());
		addRow(source, getHelpPanel("Формат данных:", "НОМЕР_ДОГОВОРА<TAB>СУММА\nЕсли данные не указаны, суммы берутся из выбранного текстового параметра договоров."), 0.0);
		addRow(source, getDataPanel(data), 1.0);
		addRow(source, getFilePanel(data), 0.0);
		addRow(source, parameter = getContractParameterPanel("Текстовый параметр с суммой:", new int[] { 1 }), 1.0);

		// The field defaults to the current date in dd.MM.yyyy, so the balance month is the
		// current month unless the operator edits it.
		date.setText(new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()));
		addRow(source, getTextPanel("Дата (месяц баланса), дд.мм.гггг:", date), 0.0);
		addRow(source, new JLabel("Тип расхода (для отрицательных сумм):"), 0.0);
		addRow(source, chargeTypes, 0.0);
		addRow(source, new JLabel("Тип платежа (для положительных сумм):"), 0.0);
		addRow(source, paymentTypes, 0.0);
		addRow(source, getTextPanel("Комментарий:", comment), 0.0);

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
		String text = data.get();
		IdTitle item = parameter.getList().getSelectedValue();
		// The run fails only when both sources are missing: text alone, a selected parameter
		// alone, or both together are accepted.
		if (Utils.isBlankString(text) && item == null)
		{
			ClientUtils.showErrorMessageDialog("Укажите данные или выберите параметр");
			return;
		}
		// Only the digit-and-dot pattern is checked here, not whether the day and month are real.
		if (!date.getText().matches("\\d{2}\\.\\d{2}\\.\\d{4}"))
		{
			ClientUtils.showErrorMessageDialog("Укажите дату в формате дд.мм.гггг");
			return;
		}
		IdTitle chargeType = chargeTypes.getSelectedItem();
		IdTitle paymentType = paymentTypes.getSelectedItem();
		// Both types are required even if every amount has the same sign; an id of zero or less
		// counts as no choice.
		if (chargeType == null || chargeType.getId() <= 0 || paymentType == null || paymentType.getId() <= 0)
		{
			ClientUtils.showErrorMessageDialog("Выберите тип расхода и тип платежа");
			return;
		}
		JSONObject config = new JSONObject()
			.put("parameterId", item != null ? item.getId() : 0)
			.put("date", date.getText())
			.put("chargeTypeId", chargeType.getId())
			.put("paymentTypeId", paymentType.getId())
			.put("comment", comment.getText());
		// Blank text goes out as null rather than as whitespace, matching the rule that amounts
		// then come from the parameter.
		runUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderBalanceUpdateUtil", Utils.isBlankString(text) ? null : text, config.toString());
	}

	@Override
	protected void doClearForm()
	{
		// This override clears only the parameter selection, the comment and the result text; it
		// does not touch the date or the type combos.
		parameter.getList().clearSelection();
		comment.setText("");
		importResult.setText("");
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			List<IdTitle> charges = new ArrayList<>();
			charges.add(IdTitle.NO_SELECT);
			// Directory items are copied into IdTitle by id and title, so each combo holds one
			// element type after its leading NO_SELECT.
			getDirectory(ChargeType.class, 0).directoryItems().forEach(type -> charges.add(new IdTitle(type.getId(), type.getTitle())));
			chargeTypes.setData(charges);

			List<IdTitle> payments = new ArrayList<>();
			payments.add(IdTitle.NO_SELECT);
			getDirectory(PaymentType.class, 0).directoryItems().forEach(type -> payments.add(new IdTitle(type.getId(), type.getTitle())));
			paymentTypes.setData(payments);
		});
	}
}
