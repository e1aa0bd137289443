/*
 * Hosts two monitoring panels as tabs, one for unregistered actions and one for recorded actions.
 * It forwards its own refresh, new, edit and delete actions, by name through performAction, to
 * whichever tab is selected. Switching tabs fires refresh, so the tab just shown reloads its data.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

public class UserRightMonitotingPanel
	extends BGUPanel {

	private final BGTabbedPane tabbedPane = new BGTabbedPane();

	@Override
	protected void jbInit() throws Exception {

		tabbedPane.add(new UserRightMonitoringUnregPanel(), "Незарегистрированные действия");
		tabbedPane.add(new UserRightMonitoringRecordPanel(getContext()), "Запись действий");
		// Each tab change runs this panel's refresh again, which reaches only the newly selected
		// tab.
		tabbedPane.addChangeListener((e) -> performAction("refresh"));

		setLayout(new GridBagLayout());
		add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	@Override
	protected void initActions() {

		// The cast assumes the selected tab is a BGUPanel; the unregistered-actions tab is one.
		new BGActionRefresh(this, (e) -> {
			((BGUPanel) tabbedPane.getSelectedComponent()).performAction("refresh");
		});

		new BGActionNew(this, (e) -> {
			((BGUPanel) tabbedPane.getSelectedComponent()).performAction("new");
		});

		new BGActionEdit(this, (e) -> {
			((BGUPanel) tabbedPane.getSelectedComponent()).performAction("edit");
		});

		new BGActionDelete(this, (e) -> {
			((BGUPanel) tabbedPane.getSelectedComponent()).performAction("delete");
		});
	}
}
