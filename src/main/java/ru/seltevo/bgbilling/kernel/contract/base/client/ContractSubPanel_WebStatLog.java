/*
 * Shows one page of web logon log entries for a contract, filtered by a chosen period and read
 * from the data source whose id the constructor receives. Data loads when the panel becomes
 * visible, when the refresh button is pressed and when the page control fires. Refresh first
 * reinitialises the pager, while page navigation keeps the chosen page. Each load sends the
 * contract id, current page and period, and also hands the pager and the record-count label to the
 * table model.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

public class ContractSubPanel_WebStatLog extends ContractSubPanel
{
	private JLabel recordCount = new JLabel();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGControlPanelPeriodNoB periodControl = new BGControlPanelPeriodNoB();

	private BGDataSourceTableModel tableModel = null;

	public ContractSubPanel_WebStatLog(String tableId)
	{
		// The model has to exist before jbInit, which builds the table around it.
		tableModel = new BGDataSourceTableModel(tableId);

		jbInit();

		// Loads whenever the panel is shown, for example when its tab is selected, without
		// resetting the pager.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				trySetData();
			}
		});
	}

	private void jbInit()
	{
		BGUTable table = new BGUTable(tableModel);

		// Refresh goes through setData(true), so a changed period is loaded starting from the
		// pager's initial state.
		BGButton set = new BGButton("Обновить");
		set.addActionListener(e ->
        {
            setData(true);
        });

		JPanel filter = new JPanel(new GridBagLayout());

		filter.add(new JLabel("Период: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		filter.add(periodControl, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		filter.add(set, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		filter.add(recordCount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 15), 0, 0));
		filter.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

		setLayout(new GridBagLayout());
		add(filter, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		// Page navigation reloads using the pager's current page and does not reset it.
		pagePanel.addToHandler(event -> trySetData());
	}

	public void setData(boolean pageNull)
	{
		// When pageNull is true, the pager is reinitialised before loading. When it is false, the
		// current page is reloaded.
		if (pageNull)
			pagePanel.init();

		trySetData();
	}

	public void setData() throws Exception
	{
		BGUTableParams params = new BGUTableParams()
                .setContractId(getContractId())
                .setPage(pagePanel.getPage())
				.setPeriod(periodControl.getPeriod());

		// Besides the params, this load passes the pager and the record-count label to the model.
		tableModel.loadData(getKernelContext(), params, pagePanel, recordCount);
	}

	@Override
	public void setParentComponent(ContractEditor parentComponent)
	{
		super.setParentComponent(parentComponent);
		// The key is the class name, so both instances, the successful-logon log and the error
		// log, use the same pager key.
		pagePanel.setKey(ContractSubPanel_WebStatLog.class.getName());
	}
}
