/*
 * Modal dialog for a contract's title (number) and comment, whose comment can be typed by hand or
 * filled from a server-side comment pattern. The constructor builds the layout and listeners,
 * loads the current title, comment and pattern list from ContractService, then packs and centres
 * the window. Pattern id 0 means manual entry and keeps the comment field editable; choosing any
 * other pattern locks the field and fills it with that pattern's value. OK sends title, comment
 * and pattern id back to the service and closes the dialog; Cancel closes it without saving.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.function.TryCall;

public class ContractTitleEditorDialog extends BGDialog {

	/**
	 * Holds -1 until the constructor sets the contract every service call below uses.
	 */
	private int contractId = -1;

	private JTextField contractTitle = new JTextField();
	private JTextField contractComment = new JTextField();

	private JComboBox<ComboBoxItem> contractCommentPattern = new JComboBox<>();

	private ContractService contractService = null;

	public ContractTitleEditorDialog(int contractId) {
		this.contractId = contractId;

		jbInit();
		// Loads data only after jbInit has created the fields and combo box it fills.
		setData();
		pack();
		moveWindowToCenterScreen();
	}

	private void jbInit() {
		JPanel contractNumberPanel = new JPanel(new GridBagLayout());
		JPanel contractCommentPanel = new JPanel(new GridBagLayout());
		JPanel commentTemplatePanel = new JPanel(new GridBagLayout());

		BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();

		contractNumberPanel.setBorder(new BGTitleBorder(" Номер договора "));
		contractCommentPanel.setBorder(new BGTitleBorder(" Комментарий ( Наименование клиента ) "));
		commentTemplatePanel.setBorder(new BGTitleBorder(" Шаблон комментария "));

		contractTitle.setHorizontalAlignment(SwingConstants.CENTER);
		contractTitle.setMinimumSize(new Dimension(130, 24));
		contractTitle.setPreferredSize(new Dimension(130, 24));
		contractTitle.setMaximumSize(new Dimension(130, 24));

		contractComment.setMinimumSize(new Dimension(630, 24));
		contractComment.setPreferredSize(new Dimension(630, 24));

		contractNumberPanel.add(contractTitle,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(0, 5, 5, 5), 0, 0));

		contractCommentPanel.add(contractComment,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(0, 5, 5, 5), 0, 0));

		commentTemplatePanel.add(contractCommentPattern,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
					, new Insets(0, 5, 5, 5), 0, 0));

		setModal(true);
		setTitle(" Редактор номера договора ");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new GridBagLayout());
		// Grid: number at column 0 and pattern at column 1 in row 0, the comment across both
		// columns in row 1, buttons across both columns in row 2; the pattern panel takes any
		// extra width.
		getContentPane().add(contractNumberPanel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(10, 10, 0, 0), 0, 0));
		getContentPane().add(commentTemplatePanel,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(10, 0, 0, 10), 0, 0));
		getContentPane().add(contractCommentPanel,
			new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(0, 10, 0, 10), 0, 0));
		getContentPane().add(controlPanel,
			new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
				, new Insets(10, 10, 10, 10), 0, 0));

		controlPanel.addActionListener(this::controlPanel_actionPerformed);

		contractCommentPattern.addItemListener(this::contractCommentPattern_itemStateChanged);
	}

	public void setData() {
		// установка номера и комментария
		TryCall.call(() -> {
			JSONObject json = getContractService().contractTitleAndCommentGet(contractId);
			contractTitle.setText(json.optString("title"));
			contractComment.setText(json.optString("comment"));
		});

		TryCall.call(() -> {
			JSONObject json = getContractService().contractCommentPatternList(contractId);
			// A missing "contractPatternId" reads as 0, which selects manual comment entry.
			int contarctPatternId = json.optInt("contractPatternId");
			JSONArray patterns = json.optJSONArray("patterns");
			// Clears the old items before a new model built from the patterns, with that id
			// preselected, replaces it.
			contractCommentPattern.removeAllItems();
			contractCommentPattern.setModel(ClientUtils.buildComboBox(patterns, contarctPatternId));
			contractComment.setEditable(contarctPatternId == 0);
		});
	}

	/**
	 * Установка значений в комментарий договора.
	 * @param e
	 */
	private void contractCommentPattern_itemStateChanged(ItemEvent e) {
		// A selection change fires DESELECTED for the old item and SELECTED for the new one;
		// reacting only to SELECTED avoids two service calls.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			ComboBoxItem item = (ComboBoxItem)e.getItem();
			if (item != null) {
				// Example: choosing the item with id "3" locks the comment field and sets it to
				// the service's value for pattern 3; id "0" just unlocks the field and keeps its
				// text.
				String id = (String)item.getObject();
				boolean isManual = "0".equals(id);
				contractComment.setEditable(isManual);
				if (!isManual) {
					TryCall.call(() ->
						contractComment.setText(getContractService().contractCommentPatternValue(contractId, Utils.parseInt(id))));
				}
			}
		}
	}

	/**
	 * Обработчик нажатий на кнопки.
	 * @param e
	 */
	private void controlPanel_actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if("ok".equals(actionCommand)) {
			// Whitespace-only titles are rejected, though the untrimmed text is what gets sent.
			if (contractTitle.getText().trim().length() == 0) {
				ClientUtils.showErrorMessageDialog("Необходимо ввести номер договора");
				return;
			}

			// The selected pattern id is sent with the update, so the server knows whether the
			// comment came from a pattern.
			String id = (String)((ComboBoxItem)contractCommentPattern.getSelectedItem()).getObject();
			TryCall.call(() -> {
				getContractService().contractTitleAndCommentUpdate(
						contractId,
						contractTitle.getText(),
						contractComment.getText(),
						Utils.parseInt(id));
				// dispose runs after the update inside the same lambda, so an exception from the
				// update skips it and the dialog stays open.
				dispose();
			});
		} else if("cancel".equals(actionCommand)) {
			// Commands other than "ok" and "cancel" are not handled here.
			dispose();
		}
	}

	private ContractService getContractService() {
		// Gets the ContractService port from the dialog's context with 0 as the second argument
		// and assigns it to contractService.
		return Optional.ofNullable(contractService).orElse(
			contractService = getContext().getPort(ContractService.class, 0));
	}
}
