/*
 * Swing tab for one contract, holding a nested tabbed pane of data panels: the parameters, report
 * and cards panels, plus any tabs that client plugins declare. Each tab is a
 * ContractPanelContainer that builds its panel only when first asked for it, so tabChanged and
 * setData go through getPanel on the selected tab. The item actions and actionPerformed are
 * forwarded to whichever panel is selected. deleteContract asks the user to confirm, optionally
 * picks an archive folder through getDeleteFolder, and then calls the contract service.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractEditor extends BGTabPanel
{
	/**
	 * Holds only ContractPanelContainer components; getPanel, tabChanged, actionPerformed and
	 * chooseTab all cast to that type.
	 */
	private JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * With no requested panel, the parameters tab, which is added first, ends up selected.
	 */
	public ContractEditor(int contractId) {
		this(contractId, null);
	}

	public ContractEditor(int contractId, String selectedPanelClass)
	{
		super("contract_" + contractId, "UNDEF");

		setContractId( contractId );

		jbInit();

		JPanel container;
		if (selectedPanelClass == null)
		{
			// Закладка с параметрами договора
			tabbedPane.add(
					new ContractPanelContainer(this, ContractPanel_Parameters.class.getName()),
					"Параметры");

			// Закладка с отчётом
			tabbedPane.add(
					new ContractPanelContainer(this, ContractPanel_Report.class.getName()),
					"Отчет");

			// Закладка с карточкой договора
			tabbedPane.add(
					new ContractPanelContainer(this, ContractPanel_Card.class.getName()),
					"Карточки");
		}
		else
		{
			// Закладка с параметрами договора
			tabbedPane.add(
					container = new ContractPanelContainer(this, ContractPanel_Parameters.class.getName()),
					"Параметры");
			// Parameters is selected as the fallback, so an unknown class name leaves it showing.
			// Unless parameters itself was requested, setData loads its data at once, and the
			// setData at the end of the constructor loads whatever tab is selected by then.
			tabbedPane.setSelectedComponent(container);
			if( !ContractPanel_Parameters.class.getName().equals(selectedPanelClass) ){
				setData();
			}

			// Закладка с отчётом
			tabbedPane.add(
					container = new ContractPanelContainer(this, ContractPanel_Report.class.getName()),
					"Отчет");
			// A later match moves the selection; for example, the report class name selects the
			// second tab.
			if (ContractPanel_Report.class.getName().equals(selectedPanelClass))
				tabbedPane.setSelectedComponent(container);

			// Закладка с карточкой договора
			tabbedPane.add(
					container = new ContractPanelContainer(this, ContractPanel_Card.class.getName()),
					"Карточки");
			if (ContractPanel_Card.class.getName().equals(selectedPanelClass))
				tabbedPane.setSelectedComponent(container);
		}

		// Проверяем плагины на дополнительные вкладки
		for (BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions(ContractEditor.class.getCanonicalName(), true))
		{
			Element extensionElement = extension.getElement();
			BGPluginClient plugin = (BGPluginClient) extension.getPlugin();
			// Each tab element of the extension adds one tab: its name attribute is looked up in
			// the plugin's resource strings for the title, and its class attribute names the panel
			// class to build.
			NodeList list = extensionElement.getElementsByTagName("tab");

			for (int index = 0; index < list.getLength(); index++)
			{
				Element tab = (Element) list.item(index);

				tryCall(() -> {
					String name = plugin.getResourceString(tab.getAttribute("name"));
					String className = tab.getAttribute("class");

					// A plugin tab whose class equals the requested one becomes selected,
					// overriding the parameters fallback.
					boolean eq = className.equals(selectedPanelClass);

					JPanel c = new ContractPanelContainer(this, className);
					tabbedPane.add(c, name);

					if (eq)
						tabbedPane.setSelectedComponent(c);
				});
			}
		}

		// Every tab switch builds the newly selected panel if needed and reloads its data.
		tabbedPane.addChangeListener(e ->
		{
			tabChanged();
			setData();
		});

		// Builds and loads the tab selected during construction, because the listener was attached
		// only after that selection was made.
		tabChanged();
		setData();
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );

		add( tabbedPane,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0) );
	}

	@Override
	public void setData()
	{
		getPanel().trySetData();
	}

	/**
	 * «Обёртка» для вызова одноимённого метода в ContractPanel.
	 */
	public void newItem()
	{
		getPanel().newItem();
	}

	/**
	 * «Обёртка» для вызова одноимённого метода в ContractPanel.
	 */
	public void copyItem()
	{
		getPanel().copyItem();
	}

	/**
	 * «Обёртка» для вызова одноимённого метода в ContractPanel.
	 */
	public void editItem()
	{
		getPanel().editItem();
	}

	/**
	 * «Обёртка» для вызова одноимённого метода в ContractPanel.
	 */
	public void deleteItem()
	{
		getPanel().deleteItem();
	}

	/**
	 * Получение панели данных, находящейся в выбранной закладке.
	 * 
	 * @return
	 */
	private ContractPanel getPanel()
	{
		return ((ContractPanelContainer) tabbedPane.getSelectedComponent())
				.getPanel();
	}

	/**
	 * Вызов обработчика смены закладки на панели с информацией о договоре.
	 */
	private void tabChanged()
	{
		ContractPanelContainer panel = (ContractPanelContainer) tabbedPane
				.getSelectedComponent();
		// Вызываем обработчик «смены» закладки.
		panel.getPanel();
	}

	public void actionPerformed(ActionEvent e)
	{
		ContractPanel panel = ((ContractPanelContainer) tabbedPane.getSelectedComponent())
				.getPanel();
		// The action is forwarded only when the selected container yields a panel.
		if (panel != null) {
			panel.actionPerformed(e);
		}
	}

	/**
	 * Установка номера договора на вкладке.
	 * 
	 * @param value
	 */
	public void setContractTitle(String value)
	{
		setTabTitle(value);
	}

	/**
	 * Получение номера договора, отображаемого на вкладке.
	 * 
	 * @return
	 */
	public String getContractTitle()
	{
		return tabTitle;
	}

	/**
	 * Удаление договора, в зависимости от выбора пользователя переносит его в
	 * архив, либо удаляет полностью.
	 * 
	 * @return true при удачном удалении договора и false иначе.
	 * @throws Exception
	 */
	public boolean deleteContract() throws Exception
	{
		if (!ClientUtils.confirmDelete(tabTitle)) {
			return false;
		}

		// Answering yes archives a copy before deletion and requires a folder; answering no or
		// closing the dialog deletes without archiving.
		int save = JOptionPane
				.showConfirmDialog(JOptionPane.getRootFrame(),
						"Сохранить копию договора в архиве?", "Сообщение",
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

		String deleteFolder = "";
		boolean needSave = save == JOptionPane.YES_OPTION;
		if (needSave) {
			deleteFolder = getDeleteFolder();
			// A blank folder cancels the deletion; getDeleteFolder returns one when the folder
			// list request fails its status check.
			if (Utils.isBlankString(deleteFolder)) {
				return false;
			}
		}

		try
		{
			// пробуем удалить договор
			getContext().getPort(ContractService.class).contractDelete(getContractId(), needSave, deleteFolder);
			return true;
		}
		catch (BGException e)
		{
			// Service errors are shown to the user and reported as false rather than thrown; other
			// exceptions still propagate to the caller.
			ClientUtils.showErrorMessageDialog(e);
			return false;
		}
	}

	/**
	 * Получение пути к папке с удалёнными договорами.
	 * 
	 * @return путь к папке с удалёнными договорами.
	 * @throws Exception
	 */
	private String getDeleteFolder() throws Exception
	{
		String result = "";
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ArchiveFoldersList");
		Document doc = TransferManager.getDocument(request);
		if (ClientUtils.checkStatus(doc))
		{
			// The folder_list element of the reply fills the combo box shown by FolderSelect, and
			// its getFolder result is returned.
			ComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox(XMLUtils.selectElement(doc, "//folder_list"), "/");
			FolderSelect fs = new FolderSelect(new JComboBox<ComboBoxItem>(model));
			result = fs.getFolder();
		}
		return result;
	}

	public ContractPanel chooseTab( String tabClass ){
		// Linear search by panel class name. Selecting a different tab fires the change listener,
		// and the returned panel is built on demand; the method returns null when no tab has that
		// class.
		for( int i=0; i< tabbedPane.getComponentCount(); i++ ){
			if( tabClass.equals( ((ContractPanelContainer)tabbedPane.getComponentAt( i )).getClassName() )){
				tabbedPane.setSelectedComponent( tabbedPane.getComponentAt( i ) );
				return ((ContractPanelContainer)tabbedPane.getComponentAt( i )).getPanel();
			}
		}
		return null;
	}
}
