/*
 * Shows the server's web-menu components in a left list and, for the selected component, its JSON
 * "items" entries in a right list, both filled from JSON objects wrapped in WebMenuComponent. The
 * refresh action pulls the component list from the web service reached through the owning
 * WebMenuEditor and replaces the left list's data. A selection listener on the left list rebuilds
 * the right list whenever the selection changes. The edit action opens a dialog on the selected
 * component. Two renderers draw each entry as a two-line card that reads its text straight from
 * the wrapped JSON.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.GuiTitlable;

public class WebMenuDefaultEditor
	extends BGUPanel
{
	/**
	 * Owning tab panel; refresh goes through it to reach the web service, so it must be the panel
	 * that hosts this editor.
	 */
	private WebMenuEditor webMenuEditor;

	private BGUList<WebMenuComponent> componentList = null;
	private BGUList<WebMenuComponent> componentItemList = null;
	/**
	 * Kept in a field so refresh can detach and reattach the same listener instance around a data
	 * reload.
	 */
	private ListSelectionListener componentListSelectionListener = null;

	/**
	 * Thin wrapper over one JSON object from the server, used for both components and their items;
	 * renderers and the selection listener read fields from json directly.
	 */
	@SuppressWarnings("serial")
	class WebMenuComponent
		implements GuiTitlable
	{
		JSONObject json;

		public WebMenuComponent(JSONObject json)
		{
			this.json = json;
		}

		@Override
		public String getGuiTitle()
		{
			// optString yields an empty string for a missing key, so {"title":"Main","id":"3"}
			// gives "Main #3" and an object with neither key gives " #".
			return json.optString("title") + " #" + json.optString("id");
		}

		@Override
		public String toString()
		{
			return this.json.toString();
		}
	}

	public WebMenuDefaultEditor(WebMenuEditor webMenuEditor)
	{
		this.webMenuEditor = webMenuEditor;
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		// One row, two equal columns with a 10-pixel gap; components go on the left, items on the
		// right.
		setLayout(new GridLayout(1, 2, 10, 0));
		add(getComponentPanel());
		add(getComponentItemPanel());
	}

	private JPanel getComponentPanel()
	{
		this.componentList = new BGUList<WebMenuComponent>();
		this.componentList.setCellRenderer(new ComponentListCellRenderer());
		this.componentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This lambda reads componentItemList, which is created later by getComponentItemPanel;
		// that works because it only runs after jbInit has built both lists and a selection is
		// made.
		this.componentListSelectionListener = e -> {
			WebMenuComponent webMenuComponent = componentList.getSelectedValue();
			List<WebMenuComponent> data = new ArrayList<WebMenuComponent>();
			// A cleared selection yields null here, so the item list is set to an empty list
			// rather than keeping the previous component's items.
			if (webMenuComponent != null)
			{
				// Each element of "items" is cast to JSONObject, so the array must hold objects
				// only.
				webMenuComponent.json.optJSONArray("items").forEach(item -> data.add(new WebMenuComponent((JSONObject) item)));
			}
			this.componentItemList.setData(data);
		};
		this.componentList.addListSelectionListener(this.componentListSelectionListener);

		JPanel panel = new JPanel(new GridBagLayout());
		// RELATIVE rows stack the label above the list; the label has zero weight, while the list
		// below takes all remaining space with weight 1 and BOTH fill.
		panel.add(new JLabel("Компоненты:"),	new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       new Insets(5, 5, 0, 5), 0, 0));
		panel.add(new JScrollPane(this.componentList),	new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,             GridBagConstraints.BOTH,       new Insets(2, 5, 5, 5), 0, 0));
		return panel;
	}

	private JPanel getComponentItemPanel()
	{
		this.componentItemList = new BGUList<WebMenuComponent>();
		this.componentItemList.setCellRenderer(new ComponentItemListCellRenderer());
		this.componentItemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Элементы:"),	new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE,       new Insets(5, 5, 0, 5), 0, 0));
		panel.add(new JScrollPane(this.componentItemList),	new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,             GridBagConstraints.BOTH,       new Insets(2, 5, 5, 5), 0, 0));
		return panel;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			List<WebMenuComponent> data = new ArrayList<WebMenuComponent>();
			// Wraps each element of the server's component array, cast to JSONObject, in the same
			// order the service returns them.
			webMenuEditor.getWebService().getComponentList().forEach(item -> data.add(new WebMenuComponent((JSONObject) item)));
			// The listener is detached while the data is replaced so that selection changes caused
			// by the reload do not trigger an item rebuild midway.
			componentList.removeListSelectionListener(componentListSelectionListener);
			componentList.setData(data);
			componentList.addListSelectionListener(componentListSelectionListener);
		});

		new BGActionEdit(this, e -> {
			// With a selection, opens a dialog on that component; with none, shows an error
			// message instead.
			componentList.optSelectedValue()
				.ifPresentOrElse(
					component -> new ComponentEditor("Редактор параметров компонента и элемента", component).open(),
					() -> ClientUtils.showErrorMessageDialog("Выберите клмпонент для редактирования")
				);

		});
	}

	/**
	 * Renders a component as a card: a bold, 1.4-times-larger title next to a dimmed name and id,
	 * and a dimmed description line beneath. One panel is reused for every cell.
	 */
	@SuppressWarnings("serial")
	class ComponentListCellRenderer
		extends DefaultListCellRenderer
	{
		private JPanel panel = new JPanel(new GridBagLayout());
		private JLabel titleLabel = new JLabel();
		private JLabel nameIdLabel = new JLabel();
		private JLabel descriptionLabel = new JLabel();

		public ComponentListCellRenderer()
		{
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD).deriveFont(titleLabel.getFont().getSize2D() * 1.4f));
			Color fgColor = UIManager.getColor("TextField.inactiveForeground");
			nameIdLabel.setForeground(fgColor);
			descriptionLabel.setForeground(fgColor);
			panel.add(getLine1Panel(),			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(descriptionLabel,			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(5, 5, 5, 5), 0, 0));
		}

		private JPanel getLine1Panel()
		{
			JPanel panel = new JPanel(new GridBagLayout());
			// Transparent, so the outer panel's selection background shows behind the first line.
			panel.setOpaque(false);
			panel.add(this.titleLabel,		new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(0, 5, 0, 5), 0, 0));
			panel.add(this.nameIdLabel,		new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(0, 5, 0, 5), 0, 0));
			return panel;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			WebMenuComponent webMenuComponent = (WebMenuComponent)value;
			// Shows the number of entries in "items"; for example, moduleTitle "Balance" with a
			// three-element items array gives "Balance (3)".
			titleLabel.setText(webMenuComponent.json.optString("moduleTitle") + " (" + webMenuComponent.json.optJSONArray("items").length() + ")");
			// Joins module name and id with "#", e.g. "balance#7".
			nameIdLabel.setText(webMenuComponent.json.optString("moduleName") + "#" + webMenuComponent.json.optString("moduleId"));
			descriptionLabel.setText("Описание: " + webMenuComponent.json.optString("description"));

			// The returned panel, not the inherited label, is what gets drawn, so selection
			// highlighting has to be applied to it manually.
			panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			return panel;
		}
	}

	/**
	 * Same card layout as the component renderer, but it shows an item's title, icon, action and
	 * id instead of the module fields.
	 */
	@SuppressWarnings("serial")
	class ComponentItemListCellRenderer
		extends DefaultListCellRenderer
	{
		private JPanel panel = new JPanel(new GridBagLayout());
		private JLabel titleLabel = new JLabel();
		private JLabel nameIdLabel = new JLabel();
		private JLabel descriptionLabel = new JLabel();

		public ComponentItemListCellRenderer()
		{
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD).deriveFont(titleLabel.getFont().getSize2D() * 1.4f));
			Color fgColor = UIManager.getColor("TextField.inactiveForeground");
			nameIdLabel.setForeground(fgColor);
			descriptionLabel.setForeground(fgColor);
			panel.add(getLine1Panel(),			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(descriptionLabel,			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(5, 5, 5, 5), 0, 0));
		}

		private JPanel getLine1Panel()
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setOpaque(false);
			panel.add(this.titleLabel,		new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(0, 5, 0, 5), 0, 0));
			panel.add(this.nameIdLabel,		new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE,       new Insets(0, 5, 0, 5), 0, 0));
			return panel;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			WebMenuComponent webMenuComponent = (WebMenuComponent)value;
			// For example, title "Pay" with icon "card" gives "Pay icon:card".
			titleLabel.setText(webMenuComponent.json.optString("title") + " icon:" + webMenuComponent.json.optString("icon"));
			nameIdLabel.setText("action: " + webMenuComponent.json.optString("action") + "  #" + webMenuComponent.json.optString("id"));
			descriptionLabel.setText("Описание: " + webMenuComponent.json.optString("description"));

			panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			return panel;
		}
	}

	/**
	 * Editor dialog for a single component; it only passes the title and the wrapped JSON to
	 * BGEditorDialog and adds nothing of its own.
	 */
	@SuppressWarnings("serial")
	class ComponentEditor
		extends BGEditorDialog<WebMenuComponent>
	{
		public ComponentEditor(String title, WebMenuComponent data)
		{
			super(title, data);
		}
	}
}
