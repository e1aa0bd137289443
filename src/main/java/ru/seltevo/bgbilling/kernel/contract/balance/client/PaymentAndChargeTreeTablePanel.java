/*
 * Shows a single-selection tree table of operation types, loaded from the payment or charge
 * service depending on mode, and maps between table rows and type ids. Call setMode before setData
 * for the mode to take effect. setSelected only works once setData has filled the model, because
 * it searches from the model's root.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Панель дерева типов операций.
 *
 */
public class PaymentAndChargeTreeTablePanel extends BGUPanel
{
	/** режим отображения панели:
	 * 0 - дерево типов платежей
	 * 1, 2 - дерево типов расходов
	 */
	private int mode = 0;
	
	private BGUTreeTable treeTable;
	private PaymentTypeItemTreeTableModel model = new PaymentTypeItemTreeTableModel();
	
	public PaymentAndChargeTreeTablePanel()
	{
		build();
	}
	
	@Override
	protected void jbInit()
	{
		treeTable = new BGUTreeTable(model);
		// Removing the row sorter keeps the rows in the model's tree order, so a column click
		// cannot re-sort them.
		treeTable.setRowSorter(null);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		setLayout(new GridBagLayout());
		add(new JScrollPane(treeTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	public void setData()
	{
		// Both branches request a tree starting from 0. Only the charge tree is sorted here, and
		// only mode 2 passes true as the second flag.
		tryCall( () -> {
			if (mode == 0)
			{
				PaymentService paymentService = getContext().getPort(PaymentService.class);
				model.setData(paymentService.paymentTypeTree(0, false));				
			}
			else
			{
				ChargeService chargeService = getContext().getPort(ChargeService.class);
				PaymentTypeItem ptItem = chargeService.chargeTypeTree(0, mode == 2, false);
				// The tree is sorted before setData, so the model receives it already ordered
				// case-insensitively by title at every level.
				ptItem.sortByTitle();		
				model.setData(ptItem);
			}
			treeTable.expand();
		});
	}
	
	public Integer getSelectedId()
	{
		PaymentType selectedType = model.getSelectedRow();
		// Returns null when nothing is selected and also for items of type 1, whose id cell the
		// model leaves blank, so callers only ever receive ids of other types.
		if (selectedType != null && selectedType.getType() != 1)
		{
			return selectedType.getId();
		}
		return null;
	}
	
	/**
	 * The id is looked up through findCodePath from the root; if nothing matches, the path is
	 * empty and nothing is selected.
	 */
	public void setSelected(int paimentTypeId)
	{
		PaymentTypeItem root = model.getRoot();
		if (root == null)
		{
			return;
		}
		Object[] codePath = root.findCodePath(paimentTypeId);
		if (codePath == null || codePath.length == 0)
		{
			return;
		}
		// The path runs from the root to the match. Expanding first makes the target row exist
		// before it is selected and scrolled into view.
		TreePath path = new TreePath(codePath);
		treeTable.expandPath(path);
		treeTable.setSelectionPath(path);
		treeTable.scrollPathToVisible(path);		
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	public int getMode()
	{
		return mode;
	}
	public BGUTreeTable getTreeTable()
	{
		return treeTable;
	}
	
	class PaymentTypeItemTreeTableModel extends BGTreeTableModel<PaymentTypeItem>
	{
		public PaymentTypeItemTreeTableModel()
		{
			super(PaymentTypeItemTreeTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Название", PaymentTypeItem.class, -1, 1000, -1, "title", true);
			addColumnId();
		}
		
		@Override
		public Object getValue(PaymentTypeItem val, int column) throws Exception
		{
			switch (column)
			{
			case 0:
				// The root is shown with a fixed label instead of its title. Other rows break out
				// to the default rendering.
				if (val == root)
				    return "Типы";
				break;
			case 1:
				// This case has no break, so column 1 for any other item falls through to default.
				// Only the root and type 1 rows get an empty id.
				if (val == root || val.getType() == 1)
					return "";
			default:
				return super.getValue(val, column);
			}
			return super.getValue(val, column);
		}		
	}
}
