/*
 * Lists web menus for a contract in a table loaded from the "ContractWebMenu" data source. The
 * user assigns one to the contract by double-clicking the second column of its row. The assignment
 * is sent through the BGWebService port, and the table is then reloaded so it shows the result.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

public class ContractSubPanel_WebMenu extends ContractSubPanel
{
	private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("ContractWebMenu");
	private BGUTable table = new BGUTable(tableModel);

	public ContractSubPanel_WebMenu()
	{
		jbInit();
	}

	private void jbInit()
	{
		table.addMouseListener(new MouseAdapter()
		{
			@Override
            public void mouseClicked(MouseEvent e)
            {
				super.mouseClicked(e);

				// Only clicks with a count above one act. A single click just selects the row.
				if(e.getClickCount() > 1)
				{
					int col = table.getSelectedColumn();
					// getSelectedColumn returns a view index, so this means the second column as
					// currently displayed. Double-clicks in other columns do nothing.
					if(col == 1)
					{
						tryCall(() ->
						{
							WebMenuItem menu = tableModel.getSelectRow(WebMenuItem.class);
							// A null row means nothing is selected, and then no service call is
							// made.
							if(menu != null)
							{
								BGWebService webService = getContext().getPort(BGWebService.class, 0);
								webService.setWebMenuIdForContract(menu.getId(), getContractId());
								// Reloads after the service call so the table reflects the new
								// assignment.
								trySetData();
							}
						});
					}
				}
            }
		});

		setLayout(new GridBagLayout());
		add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

    public void setData() throws Exception
    {
		BGUTableParams params = new BGUTableParams()
			.setContractId(getContractId());

		// The keep-selection flag is set before every load, including the reload that follows an
		// assignment.
		tableModel.setKeepSelection(true);
		tableModel.loadData(ClientContext.getKernelContext(), params);
    }
}
