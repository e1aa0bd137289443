/*
 * Panel that adds labels to, or removes them from, the chosen contracts. A label tree is filled
 * asynchronously from the label web service. For each contract, the operation reads its current
 * label ids, merges in or subtracts the tree's selection, and writes the whole set back.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;

public class AddContractLabelItem extends ContractGroupOperation.ContractGroupOperationItem {
	/**
	 * Created in jbInit, so doItemOperation relies on jbInit having run first.
	 */
	private ContractLabelTree contractLabelTree;
	private final JRadioButton addLabelsOnContract;
	private final JRadioButton removeLabelsFromContract;
	
	public AddContractLabelItem() {
		super(new GridBagLayout());
		addLabelsOnContract = new JRadioButton("Добавить", true);
		removeLabelsFromContract = new JRadioButton("Удалить", false);
	}

	protected void jbInit() throws Exception {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(addLabelsOnContract, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		buttonPanel.add(removeLabelsFromContract, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		// The listeners keep the radio pair exclusive: clicking one sets the other to its
		// opposite.
		addLabelsOnContract.addActionListener((e) -> {
			addLabelsOnContract.setSelected(addLabelsOnContract.isSelected());
			removeLabelsFromContract.setSelected(!addLabelsOnContract.isSelected());
		});
		
		removeLabelsFromContract.addActionListener((e) -> {
			removeLabelsFromContract.setSelected(removeLabelsFromContract.isSelected());
			addLabelsOnContract.setSelected(!removeLabelsFromContract.isSelected());
		});
		
		contractLabelTree = new ContractLabelTree(true, false, false);
		add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		add(new JScrollPane(contractLabelTree), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		// invokeLater queues the label loading on the event thread after the current event; any
		// failure is handled by tryCall.
		SwingUtilities.invokeLater(() -> tryCall(() -> contractLabelTree.loadLabels(getWebService(ContractLabelService.class, 0))));
	}

	@Override
	protected boolean doItemOperation( final String cids ) {
		try {
			ContractLabelService contractLabelService = getContext().getPort(ContractLabelService.class, 0);
			List<Integer> selectedLabels = new ArrayList<>(contractLabelTree.getSelectedItems(true));
			// With nothing selected, no contract is touched and the method still reports success.
			if (Utils.notEmptyCollection(selectedLabels)) {
				for (Integer cid : Utils.toIntegerList(cids)) {
					// A set makes adding an already present label harmless. Example: a contract
					// has {1,2} and the selection is [2,3]; adding gives {1,2,3}, removing gives
					// {1}.
					Set<Integer> labelsOfContract = new HashSet<>(contractLabelService.getContractLabelIds(cid));
					if (addLabelsOnContract.isSelected()) {
						labelsOfContract.addAll(selectedLabels);
					} else if (removeLabelsFromContract.isSelected()) {
						selectedLabels.forEach(labelsOfContract::remove);
					}

					// Each contract costs one read and one write, and the set is written back even
					// when it did not change. If a call fails partway, contracts already processed
					// stay changed, and the catch below shows the error and returns false.
					contractLabelService.setContractLabelIds(cid, new ArrayList<>(labelsOfContract));
				}
			}

			return true;
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
			return false;
		}	
	}

	@Override
	protected String getOperationTitle() {
		return "Добавление/Удаление меток на договор";
	}

}
