/*
 * Hosts five web-cabinet settings editors as tabs, each built with this panel as its owner so they
 * can share its web service. Toolbar actions and tab switches are not handled here but forwarded
 * as named actions to whichever tab is selected. The first refresh runs at the end of jbInit, once
 * the tabs exist.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.BorderLayout;
import java.util.Optional;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;

/**
 * Панель настройки Личного кабинета (web) с вкладками редакторов.
 */
@SuppressWarnings("serial")
public class WebMenuEditor
	extends BGUTabPanel
{
	/**
	 * Идентификатор вкладки
	 */
	public static final String TAB_ID = "webmenu";

	private BGWebService webService = null;

	private JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Each sub-editor receives this panel so that it can call getWebService when its own actions
	 * run.
	 */
	private WebMenuTreeEditor webMenuTreeEditor = new WebMenuTreeEditor(this);
	private WebAuthModeConfig webAuthModeConfig = new WebAuthModeConfig(this);
	private WebMenuDefaultEditor webMenuDefaultEditor = new WebMenuDefaultEditor(this);
	private WebContractSearchConfig webContractSearchConfig = new WebContractSearchConfig(this);
	private WebLimitManageConfig webLimitManageConfig = new WebLimitManageConfig(this);

	/**
	 * Конструктор панели настройки Личного кабинета (web).
	 */
	public WebMenuEditor()
	{
		// Builds the client context with the "admin" module name and a ".setup" suffix on this
		// package's name.
		super(new ClientContext("admin", 0, 0, WebMenuEditor.class.getPackage().getName() + ".setup"), TAB_ID,
				"Настройка Личного кабинета (web)");
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		this.tabbedPane.add(this.webMenuTreeEditor, "Редактор web-меню");
		this.tabbedPane.add(this.webAuthModeConfig, "Настройка режимов авторизации");
		this.tabbedPane.add(this.webMenuDefaultEditor, "Редактор параметров по умолчанию");
		this.tabbedPane.add(this.webContractSearchConfig, "Настройка поиска договоров");
		this.tabbedPane.add(this.webLimitManageConfig, "Настройка управления лимитом");

		// Switching tabs triggers refresh, which initActions forwards to the newly selected tab so
		// it loads its data on display.
		this.tabbedPane.addChangeListener(e -> performAction("refresh"));

		setLayout(new BorderLayout());
		add(this.tabbedPane, BorderLayout.CENTER);
		// Refreshes the first tab, which is selected by default, because no change event has fired
		// yet.
		performAction("refresh");
	}

	/**
	 * Возвращает ссылку на web-сервис модуля web.
	 * @return ссылка на web-сервис модуля web
	 */
	protected BGWebService getWebService()
	{
		return Optional.ofNullable(this.webService).orElse(this.webService = getContext().getWebService(BGWebService.class));
	}

	@Override
	protected void initActions()
	{
		// Each action casts the selected tab to BGUPanel and runs that tab's action of the same
		// name, so every tab must be a BGUPanel that defines it.
		new BGActionRefresh(this, e -> ((BGUPanel) this.tabbedPane.getSelectedComponent()).performAction("refresh"));
		new BGActionNew(this, e -> ((BGUPanel) this.tabbedPane.getSelectedComponent()).performAction("new"));
		new BGActionEdit(this, e -> ((BGUPanel) this.tabbedPane.getSelectedComponent()).performAction("edit"));
		new BGActionDelete(this, e -> ((BGUPanel) this.tabbedPane.getSelectedComponent()).performAction("delete"));
	}
}
