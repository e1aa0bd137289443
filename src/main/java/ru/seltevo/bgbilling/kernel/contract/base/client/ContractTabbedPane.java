/*
 * Hosts contract and other tab panels at the bottom of the window and paints a tiled background
 * image, or a plain background colour, while no tab is open. Selecting a tab whose id starts with
 * "contract_" sends a history update for that contract to ContractService. A right click on a tab
 * opens a popup menu, built once, that copies the selected tab or closes tabs. getContracts reads
 * the open contract tabs back into id, title and comment beans.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TabbedPaneUI;

import ru.seltevo.bgbilling.client.action.ActionCloseContracts;
import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.TryCall;

/**
 * Отображение вкладок
 */
public class ContractTabbedPane extends BGTabbedPane {

	private Image image = null;
	private JPopupMenu popupMenu = null;

	/**
	 * Lets the anonymous MouseAdapter below refer to the pane, since "this" inside it means the
	 * adapter.
	 */
	final ContractTabbedPane contractTabbedPane = this;

	public ContractTabbedPane() {
		super(JTabbedPane.BOTTOM);

		init();

		setFocusable(false);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if (SwingUtilities.isRightMouseButton(event)) {
					// tabForCoordinate gives -1 when the click is not over a tab header, so the
					// menu shows only for clicks on a tab.
					int tabIndex = getUI().tabForCoordinate(contractTabbedPane, event.getX(), event.getY());
					if (tabIndex >= 0) {
						getPopupMenu().show(contractTabbedPane, event.getX(), event.getY());
					}
				}
			}

		});

		addChangeListener(event -> {
			Component component = getSelectedTab();

			// обновление истории
			if (component == null || !(component instanceof BGTabPanel)) {
				return;
			}

			BGTabPanel panel = (BGTabPanel)component;
			String panelId = panel.getTabId();
			// Only contract tabs are recorded in the history; other BGTabPanel ids are ignored.
			if (!panelId.startsWith("contract_")) {
				return;
			}

			contractHistory(panel.getContext());
		});
	}

	/**
	 * Обновление истории договора в сервисе.
	 * @param clientContext
	 */
	private void contractHistory(final ClientContext clientContext) {
		int contractId = clientContext.getContractId();
		// Ids of zero or below are treated as "no contract" and skip the service call.
		if (contractId <= 0) {
			return;
		}

		ContractService contractService = clientContext.getPort(ContractService.class);
		// The history update is handed to Async.ofWithTry, and the listener does not use its
		// result.
		Async.ofWithTry(() -> contractService.updateContractHistoryRecord(contractId));
	}

	private void init() {
		// если подложка выключена
		if ("0".equals(ClientSetup.getInstance().get("bg.enable", "1"))) {
			Color clr = UIManager.getColor("Panel.background");
			if (clr != null) {
				setBackground(clr);
			}
		} else {
			setImage("/img/background.gif");
		}
	}

	public void setImage(Image image) {
		this.image = image;
		if (image != null) {
			// Sizes the pane to the image, which gives -1 for a dimension not yet known.
			setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
		}
	}

	public void setImage(URL url) {
		MediaTracker mt = new MediaTracker(this);

		image = getToolkit().createImage(url);
		mt.addImage(image, 1);

		try {
			// Blocks until the image has loaded, so getWidth and getHeight below return real
			// sizes; on interrupt the image is dropped and the preferred size is left alone.
			mt.waitForAll();
		} catch (InterruptedException e) {
			image = null;
		}

		if (image != null) {
			setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
		}
	}

	public void setImage(String path) {
		// A leading "/" resolves the path from the classpath root; a missing resource gives null,
		// and the current image is kept.
		URL url =  ContractTabbedPane.class.getResource(path);

		if (url != null) {
			setImage(url);
		}
	}

	@Override
	public void paint(Graphics g) {
		// The background is drawn only while the pane holds no components, that is, no tabs.
		if (getComponentCount() > 0) {
			super.paint(g);
		} else {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			if (image != null) {
				int w = image.getWidth(this);
				int h = image.getHeight(this);
				// The w > 0 && h > 0 guard stops an endless loop when the image reports -1 or 0.
				// Example: a 64-pixel-wide image on an 800-pixel-wide pane is drawn at x = 0, 64,
				// ..., 768, 13 columns.
				for(int x = 0; w > 0 && h > 0 && x < getWidth(); x += w) {
					for(int y = 0; y < getHeight(); y += h) {
						g.drawImage(image, x, y, this);
					}
				}
			}
		}
	}

	@Override
	public void setUI(TabbedPaneUI ui) {
		// Ignores the UI passed in, so every look-and-feel update still installs
		// ClosableTabbedPaneUI.
		super.setUI(new ClosableTabbedPaneUI());
	}

	public List<JPanel> getTabList() {
		List<JPanel> tabList = new ArrayList<JPanel>();
		JPanel[] tabs = getTabs();

		for(int index = 0; index < tabs.length; index++) {
			tabList.add(tabs[ index ]);
		}

		return tabList;
	}

	public void setTabList(List<JPanel> tabs) {
		if (tabs != null) {
			for(JPanel t: tabs) {
				if (t instanceof AbstractTabPanel) {
					// Only AbstractTabPanel instances are added, titled with their tab id; other
					// panels and a null list are skipped.
					super.addTab(((AbstractTabPanel)t).getTabId(), (AbstractTabPanel)t);
				}
			}
		}
	}

	private JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			popupMenu.add("Новая вкладка ...").addActionListener(e -> {
				final Component currentTab = getSelectedTab();
				TryCall.call(() -> {
					if (currentTab instanceof BGTabPanel) {
						String tabTitle = (String)JOptionPane.showInputDialog(
							JOptionPane.getRootFrame(),
							"Название новой вкладки",
							"Запрос",
							JOptionPane.QUESTION_MESSAGE,
							null,
							null,
							((BGTabPanel)currentTab).getTabTitle());

						// A null title means the dialog was cancelled, and no copy is made.
						if (tabTitle != null) {
							addCopyTab(((BGTabPanel)currentTab).getCopyTabPanel(tabTitle));
						}
					} else if (currentTab instanceof BGUTabPanel) {
						String tabTitle = (String)JOptionPane.showInputDialog(
							JOptionPane.getRootFrame(),
							"Название новой вкладки",
							"Запрос",
							JOptionPane.QUESTION_MESSAGE,
							null,
							null,
							((BGUTabPanel)currentTab).getTabTitle());

						if (tabTitle != null) {
							addCopyTab(((BGUTabPanel)currentTab).getCopyTabPanel(tabTitle));
						}
					}
				});
			});
			popupMenu.addSeparator();
			popupMenu.add("Закрыть вкладку").addActionListener(e -> removeSelectedTab());
			popupMenu.add("Закрыть вкладки ...").addActionListener(e -> new ActionCloseContracts().actionPerformed(e));
			popupMenu.add("Закрыть вкладки слева").addActionListener(e -> {
				Component currentTab = getSelectedTab();
				JPanel[] tabs = getTabs();
				// Walks a snapshot of the tabs from the first one, removing each until it reaches
				// the selected tab.
				for (JPanel panel: tabs) {
					if (panel.equals(currentTab)) {
						break;
					}

					removeTab(panel);
				}
			});
			popupMenu.add("Закрыть вкладки справа").addActionListener(e -> {
				Component currentTab = getSelectedTab();
				JPanel[] tabs = getTabs();
				// Walks from the last tab backwards, so only tabs after the selected one are
				// removed.
				for (int index = tabs.length - 1; index > -1; index--) {
					if (tabs[index].equals(currentTab)) {
						break;
					}

					removeTab(tabs[index]);
				}
			});
		}

		return popupMenu;
	}

	/**
	 * Получить список редактируемых договоров
	 * @return List<ContractIdTitleComment>, где бин {@link ContractIdTitleComment}
	 */
	public List<ContractIdTitleComment> getContracts() {
		List<ContractIdTitleComment> list = new ArrayList<ContractIdTitleComment>();
		for (int index = 0; index < getTabCount(); index++) {
			Component comp = getComponentAt(index);
			if (comp != null && comp instanceof BGTabPanel) {
				BGTabPanel bgTabPanel = (BGTabPanel)comp;
				String panelId = bgTabPanel.getTabId();
				if (panelId.startsWith("contract_")) {
					String comment = "";
					if (comp instanceof ContractEditor) {
						ContractEditor contractEditor = (ContractEditor)comp;
						// String.valueOf turns a null attribute into the text "null"; non-editor
						// contract tabs keep "".
						comment = String.valueOf(contractEditor.getAttribute("contractComment"));
					}
					ContractIdTitleComment idTitleComment =
						new ContractIdTitleComment()
							.setId(Utils.parseInt(panelId.substring(9)))
							.setTitle(bgTabPanel.getTabTitle())
							.setComment(comment);
					list.add(idTitleComment);
				}
			}
		}
		return list;
	}
}
