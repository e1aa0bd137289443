/*
 * Builds the form for a group action that opens tariff plans on a set of contracts, and sends that
 * request to the server. jbInit lays out the widgets, setData fills the tariff list, and
 * doItemOperation takes a string of contract ids, checks the form and posts a
 * ContractGroupOperation request of type openTariff to the contract module. The period, the
 * selected tariffs, the comment and the position all go into that one request.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;

/**
 * Открытие тарифных планов.
 */
public class OpenTariff
	extends GroupActionBase
{
	/**
	 * Of the two dates, doItemOperation requires only the start date; jbInit presets it to the
	 * current date.
	 */
	private BGControlPanelPeriod period = new BGControlPanelPeriod();
	private BGControlPanelListSelect tariffs = new BGControlPanelListSelect();
	private JTextArea comment = new JTextArea();
	private JCheckBox showOnlyUsing = new JCheckBox("Показывать только используемые", true);
	/**
	 * Sent to the server as raw text under the pos attribute, with no parsing on this side.
	 */
	private BGIntTextField position = new BGIntTextField();

	/**
	 * Открытие тарифных планов.
	 */
	public OpenTariff()
	{
		super(new GridBagLayout());
	}

	protected void jbInit()
		throws Exception
	{
		// Column 0 holds this note above the position and period panel, while the tariff list and
		// the comment box each span both rows, in columns 1 and 2.
		add(getTextArea("Изменяется таблица contract_tariff"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		tariffs.setBorder(new BGTitleBorder(" Тарифы "));

		JPanel leftPanel = new JPanel(new GridBagLayout());
		JPanel posPanel = new JPanel(new GridBagLayout());
		posPanel.setBorder(new BGTitleBorder(" Позиция "));
		posPanel.add(position, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		leftPanel.add(posPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel.add(period, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(leftPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

		tariffs.setMinimumSize(new Dimension(180, 200));
		tariffs.setPreferredSize(new Dimension(180, 200));
		// Spare width goes to the tariff list at weight 0.4 and to the comment panel at 0.6, so
		// 100 extra pixels split 40 to 60; column 0 has weight 0 and stays at its preferred width.
		add(tariffs, new GridBagConstraints(1, 0, 1, 2, 0.4, 0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.setBorder(new BGTitleBorder(" Комментарий "));
		panel.setMinimumSize(new Dimension(150, 200));
		panel.setPreferredSize(new Dimension(150, 200));

		add(panel, new GridBagConstraints(2, 0, 1, 2, 0.6, 0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		period.setDateCalendar1(new GregorianCalendar());
		// The checkbox sits inside the tariff panel itself, added with grid row 10 constraints.
		tariffs.add(showOnlyUsing, new GridBagConstraints(0, 10, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// Ticking or unticking the checkbox rebuilds the tariff list through setData.
		showOnlyUsing.addItemListener(e -> setData());
		// The position starts as 0 so the pos attribute is never sent blank unless the user clears
		// it.
		position.setText("0");
	}

	@Override
	protected void setData()
	{
		// A ticked box is passed to getTariffs as "1" and a cleared one as "2", and the result
		// becomes the tariff list.
		final String showUsed = showOnlyUsing.isSelected() ? "1" : "2";
		ClientUtils.buildList(tariffs, getTariffs(showUsed));
	}

	@Override
	protected boolean doItemOperation(String cids)
	{
		// With no start date the user sees an error and false is returned before any request is
		// built; an empty end date is passed on unchanged.
		if (Utils.isEmptyString(period.getDateString1()))
		{
			ClientUtils.showErrorMessageDialog("Укажите начало периода!");
			return false;
		}

		// Every value travels as a string: both period dates, the comment text, the selected
		// tariff values, the caller's contract ids and the position as typed.
		Request request = new Request().setModule("contract").setAction("ContractGroupOperation")
			.setAttribute("type", "openTariff")
			.setAttribute("date1", period.getDateString1())
			.setAttribute("date2", period.getDateString2())
			.setAttribute("comment", comment.getText())
			.setAttribute("tids", tariffs.getListValues())
			.setAttribute("cids", cids)
			.setAttribute("pos", position.getText());
		// The boolean from checkStatus on the server's reply document is this item's success flag.
		return ClientUtils.checkStatus(TransferManager.getDocument(request));
	}

	@Override
	protected String getOperationTitle()
	{
		return "Открытие тарифных планов";
	}
}
