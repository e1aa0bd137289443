/*
 * Swing tab that pairs a list of web menus with a tree editor for the selected menu's data.
 * Selecting a menu loads its data into WebMenuTree, tree change events copy the tree data back
 * into that menu object, and the edit action saves the selected menu through the web service.
 * Refresh and new both reload the list from webMenuList(true) and reselect by id. Unsaved edits
 * live only in the WebMenuItem objects of the list, so a refresh replaces them with the server
 * copies.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGTitleEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка редактора web-меню: список меню слева, дерево выбранного меню справа.
 */
@SuppressWarnings("serial")
public class WebMenuTreeEditor
	extends BGUPanel
{
	/**
	 * Supplies the BGWebService used for every load and save on this tab.
	 */
	private WebMenuEditor webMenuEditor;

	private BGUList<WebMenuItem> menuList = new BGUList<WebMenuItem>();
	private WebMenuTree menuTree = new WebMenuTree();

	public WebMenuTreeEditor(WebMenuEditor webMenuEditor)
	{
		this.webMenuEditor = webMenuEditor;
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		menuList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				WebMenuItem item = (WebMenuItem) value;
				// Example: a default menu titled Main with id 3 shows as "Main (по умолчанию) #3".
				return super.getListCellRendererComponent(list, item.getTitle() + (item.isDefault() ? " (по умолчанию)" : "") + " #" + item.getId(), index, isSelected, cellHasFocus);
			}
		});
		menuList.addListSelectionListener(e -> {
			// Intermediate events are skipped while the selection is still changing. A cleared
			// selection passes null data to the tree.
			if (!e.getValueIsAdjusting())
			{
				WebMenuItem item = menuList.getSelectedValue();
				menuTree.setData(item != null ? item.getData() : null);
			}
		});
		// Edits in the tree are kept in the selected menu, so switching menus does not lose them.
		menuTree.addPropertyChangeListener(e -> {
			if ("changeData".equals(e.getPropertyName()) || "deleteData".equals(e.getPropertyName()))
			{
				// optSelectedValue is empty when no menu is selected, and then the tree change is
				// not stored in any menu.
				menuList.optSelectedValue().ifPresent(item -> item.setData(menuTree.getData()));
			}
		});
		menuTree.initPopupMenu(new WebMenuModuleItem[0], new WebMenuModuleItem[0], new WebMenuModuleItem[0]);

		JPanel listPanel = new JPanel(new GridBagLayout());
		listPanel.add(new JLabel("Меню:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		listPanel.add(new JScrollPane(menuList), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

		JPanel treePanel = new JPanel(new GridBagLayout());
		treePanel.add(new JLabel("Пункты меню:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		treePanel.add(new JScrollPane(menuTree), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

		setLayout(new GridBagLayout());
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, treePanel), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			// Remembers the selected id, or 0 when nothing is selected, so the same menu can be
			// selected again after the list reloads with full data.
			int selectedId = menuList.optSelectedValue().map(WebMenuItem::getId).orElse(0);
			menuList.setData(webMenuEditor.getWebService().webMenuList(true));
			menuList.setSelectedId(selectedId, true);
		});
		new BGActionNew(this, e -> new BGTitleEditorDialog<IdTitle>("Новое меню", new IdTitle())
		{
			@Override
			protected void doUpdate() throws Exception
			{
				WebMenuItem item = new WebMenuItem();
				item.setTitle(data.getTitle());
				// The id returned by the server selects the newly created menu in the reloaded
				// list.
				int id = webMenuEditor.getWebService().webMenuUpdate(item);
				menuList.setData(webMenuEditor.getWebService().webMenuList(true));
				menuList.setSelectedId(id, true);
			}
		}.open());
		// Saves the selected menu with the tree edits kept in it.
		new BGActionEdit(this, e -> {
			WebMenuItem item = menuList.getSelectedValue();
			if (item != null)
			{
				// Sends the whole item, including title, data and default flag, so the server
				// stores the tree data last copied into it.
				webMenuEditor.getWebService().webMenuUpdate(item);
				ClientUtils.showMessageDialog("Меню \"" + item.getTitle() + "\" сохранено");
			}
		});
	}
}
