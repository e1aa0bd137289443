/*
 * Builds a tab that lists the loader utilities on the left and shows the panel of the chosen
 * utility on the right in a card layout. Each list entry gets its title from the public static
 * TITLE field of a class in panels, and its id is that class's index in the array. Selecting an
 * entry reuses the component of that class if one is already in the card panel, or creates one
 * reflectively and registers it under the class's CARD_NAME. The entry is then shown, stored in
 * currentUtil and refreshed. The refresh, new, edit and delete toolbar actions are passed only to
 * the panel that belongs to currentUtil.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.list.renderer.DirectoryListCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterConvertPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterDeletePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterMergePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterUpdatePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractParameter;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportCustomerPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportInetAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportTvAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.LinkContractToTariff;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.MovePhonePointToVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.SetContractPeriodPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.UpdateBalancePanel;
import ru.seltevo.common.model.IdTitle;

public class LoaderPanel
	extends BGUTabPanel
{
	/**
	 * Tab identifier that the constructor passes to setTabId.
	 */
	public static final String TAB_ID = "contractLoader";
	/**
	 * Entry whose panel is shown now; null until the first selection, and read by
	 * panelsPerformAction to find the panel that receives toolbar actions.
	 */
	private IdTitle currentUtil = null;
	private DefaultListModel<IdTitle> utilListModel = new DefaultListModel<IdTitle>();
	private JList<IdTitle> utilList = new JList<IdTitle>(utilListModel);
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);
	/**
	 * Utility panel classes in list order, where an entry's id is its index here. Each class needs
	 * public static String fields TITLE and CARD_NAME and a public no-argument constructor, must
	 * be a Component to be added, and must be a BGUPanel to receive actions.
	 */
	private final Class<?>[] panels = new Class<?>[] {
		ImportCustomerPanel.class,
		ImportContractPanel.class,
		UpdateBalancePanel.class,
		SetContractPeriodPanel.class,
		LinkContractToTariff.class,
		ImportContractParameter.class,
		ContractParameterUpdatePanel.class,
		ContractParameterMergePanel.class,
		ContractParameterConvertPanel.class,
		ContractParameterDeletePanel.class,
		ImportInetAccountPanel.class,
		ImportVoiceAccountPanel.class,
		ImportTvAccountPanel.class,
		MovePhonePointToVoiceAccountPanel.class
	};

	public LoaderPanel()
	{
		// Delegates with a context built from fixed values and a fixed tab title.
		this(new ClientContext("", 0, 0, "setup"), "Импорт договоров");
	}

	public LoaderPanel(ClientContext context, String title)
	{
		super(context);

		setTabId(TAB_ID);
		setTabTitle(title);
	}

	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getRightPanel(), 300L),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets( 0, 0, 0, 0 ), 0, 0 ));

		// Fires the selection listener registered in getLeftPanel, so the first utility's panel is
		// created and shown as soon as the layout is built; this works because getLeftPanel has
		// already run in the line above.
		utilList.setSelectedIndex(0);
	}

	private JPanel getLeftPanel()
	{
		utilList.setCellRenderer(new DirectoryListCellRenderer());
		utilList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		for (int i = 0; i < panels.length; i++) {
			Class<?> clazz = panels[i];
			final int index = i;

			// The id is the array position i, not the current list size, so if the entry for one
			// class is not added, later entries still point to their own classes in panels.
			tryCall(() -> utilListModel.addElement(new IdTitle(index, (String) clazz.getField("TITLE").get(null))));
		}

		utilList.addListSelectionListener(e -> {
			IdTitle item = utilList.getSelectedValue();

			// A null value comes when the selection is cleared; the equality test stops a repeated
			// event for the same entry from rebuilding or refreshing the panel again.
			if (item == null || item.equals(currentUtil)) {
				return;
			}

			tryCall(() -> {
				Component comp = null;
				Class<?> panelClass = panels[item.getId()];
				// Panels are created lazily and kept, matched by exact class, so the card panel
				// holds at most one component per class and a form keeps its state when the user
				// switches away and back.
				for (Component component : cardPanel.getComponents()) {
					if (component.getClass() == panelClass) {
						comp = component;
						break;
					}
				}
				if (comp != null) {
					cardLayout.show(cardPanel, (String) comp.getClass().getField("CARD_NAME").get(null));
				}
				else {
					String cardName = (String) panelClass.getField("CARD_NAME").get(null);
					// The first selection of a class builds it through its public no-argument
					// constructor and registers it under its CARD_NAME, the same name the show
					// call in the branch above uses later.
					cardPanel.add(panelClass.asSubclass(Component.class).getConstructor().newInstance(), cardName);
					cardLayout.show(cardPanel, cardName);
				}

				currentUtil = item;

				// The refresh goes through this tab's actions, and the refresh action from
				// initActions forwards it to the panel for currentUtil, which was set just above.
				performAction("refresh");
			});
		});

		int i = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Список утилит"),
				new GridBagConstraints(0, i++, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 2, 5), 0, 0 ));

		panel.add(new JScrollPane(utilList),
				new GridBagConstraints(0, i++, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets( 0, 5, 5, 5 ), 0, 0));
		return panel;
	}

	private JPanel getRightPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(cardPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets( 0, 0, 0, 0 ), 0, 0));
		return panel;
	}

	@Override
	protected void initActions()
	{
		// Each toolbar action forwards its command name to the panel that is shown now.
		new BGActionRefresh(this, event -> panelsPerformAction("refresh"));
		new BGActionNew(this, event -> panelsPerformAction("new"));
		new BGActionEdit(this, event -> panelsPerformAction("edit"));
		new BGActionDelete(this, event -> panelsPerformAction("delete"));
	}

	/**
	 * Does nothing while no entry is selected or when no panel of the selected class has been
	 * added; otherwise passes the command to that single panel.
	 */
	private void panelsPerformAction(String action)
	{
		if (currentUtil != null) {
			Class<?> panelClass = panels[currentUtil.getId()];
			for (Component component : cardPanel.getComponents()) {
				if (component.getClass() == panelClass) {
					((BGUPanel) component).performAction(action);
					break;
				}
			}
		}
	}
}
