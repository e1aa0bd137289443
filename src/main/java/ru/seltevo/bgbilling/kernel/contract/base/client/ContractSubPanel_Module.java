/*
 * Hosts one module's settings for a contract. The settings panel is built by reflection from
 * packageClient plus ".ServicePropertiesPanel", cached by class name and shown as a card in
 * moduleConfigContainer; a placeholder card under key "0" covers load failures and a missing
 * package. When the loaded panel reports allowed services, the sub panel becomes a two-tab view:
 * properties, and an allowed-services list with an inline editor refreshed by a "ContractServices"
 * request. New, edit, delete and toolbar actions go to the module panel while the properties tab
 * is showing, and otherwise work on the services list. init must come before setData, or only the
 * placeholder is shown.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceEditor;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_Module extends ContractSubPanel
{
    /**
     * Column keys used by editItem to read the selected row's comment, service id and date into
     * the editor.
     */
    private static final String COL_COMMENT = "f3";
    private static final String COL_SERVICE_ID = "f4";
    private static final String COL_DATE = "f2";

    /**
     * Set by init; while null, setData shows only the placeholder card.
     */
    private String packageClient;

    private Map<String, ServicePanel> servicePanels = new HashMap<String, ServicePanel>(); //список панелей свойств услуги

    private JTabbedPane mainTabbedPane = new JTabbedPane();
    private CardLayout cardLayoutModulePanel = new CardLayout();
    private BGDialogToolBar moduleToolBar = new BGDialogToolBar();
    private BGTable servicesTable = new BGTable();
    private JPanel moduleConfigContainer = new JPanel();
    private ServiceEditor serviceEditor = new ServiceEditor();

    //Пока панели свойств не загружены, показываем заглушку. Когда загрузим всё, что нужно, сохраняем в мапу соответствий классу
    private ServicePanel panel = null;
    /**
     * Toolbar plus card container; whether it is showing decides where item actions are routed.
     */
    private JPanel moduleTab = new JPanel(new GridBagLayout());
    /**
     * Services table (30% of the height) above the editor (70%); only shown when the module panel
     * allows services.
     */
    private JPanel serviceListTab =  new JPanel(new GridBagLayout());

    public ContractSubPanel_Module()
    {
        super();

        jbInit();
        servicesTable.setHeader( rb_name, moduleDoc, "services" );
        servicesTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Opens the editor on a left double-click.
        servicesTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                table_mouseClicked(e);
            }
        });
    }

    private void jbInit()
    {
        moduleToolBar.setOrientation(JToolBar.HORIZONTAL);
        moduleToolBar.setMargin(new Insets(5, 5, 5, 5));
        moduleToolBar.setBorderPainted(false);
        moduleToolBar.setFloatable(false);
        // Toolbar actions reach whichever module card is visible through
        // PropertyToolBarActionListener.
        moduleToolBar.setActionListener(new PropertyToolBarActionListener());

        moduleConfigContainer.setLayout(cardLayoutModulePanel);

        // Placeholder card stored both in the map and in the card layout under "0", so every
        // fallback can show it by that key.
        panel = new ServicePanel();
        panel.add(new JLabel("Свойства недоступны"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        servicePanels.put("0", panel);

        moduleConfigContainer.setLayout(cardLayoutModulePanel);
        moduleConfigContainer.add(panel, "0");

        // When the editor closes, the whole sub panel reloads so the services table shows the
        // saved change.
        serviceEditor.addPropertyChangeListener( evt -> {
            if("closeEditor".equals(evt.getPropertyName()))
            {
                setData();
            }
        });

        serviceListTab.add(new JScrollPane( servicesTable ), new GridBagConstraints(0, 0, 1, 1, 1, 0.3, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        serviceListTab.add( serviceEditor, new GridBagConstraints(0, 1, 1, 1, 1, 0.7, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        moduleTab.add(moduleToolBar, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        moduleTab.add(moduleConfigContainer, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(moduleTab, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Stores the client package that setData turns into the properties panel class name.
     */
    public void init(String module, int moduleId, String packageClient)
    {
        super.init(module, moduleId);
        this.packageClient = packageClient;
    }

    /**
     * Panels that fail to load are not cached, so each later setData tries loading them again and
     * shows the error again.
     */
    public void setData()
    {
        if (packageClient != null)
        {
            try
            {
                // For example, packageClient "a.b" gives "a.b.ServicePropertiesPanel", which is
                // both the cache key and the card name.
                String className = packageClient + ".ServicePropertiesPanel";

                panel = servicePanels.get(className);

                if (panel == null)//пока не загрузили панель свойств услуги
                {
                    try
                    {
                        Class<?> clazz = Class.forName(className);

                        // идентификатор модуля берётся из setup-ресурсов пакета панели, если он там задан
                        module = ClientUtils.getValueFromResourceBundle(clazz.getPackage().getName() + ".setup", "module.id", module);

                        // The context is pushed only around construction, init and the first load,
                        // and popped in finally so a failure still removes it.
                        ClientContext context = new ClientContext(module, getModuleId(), getContractId(), rb_name);
                        ClientContext.push(context);

                        try {
                            // Needs a public no-argument constructor; a missing class, a missing
                            // constructor or a class that is not a ServicePanel ends in the catch
                            // below.
                            panel = (ServicePanel) clazz.getConstructor().newInstance();
                            panel.init(getContractId(), getModuleId(), 0);

                            // The card is added and shown before caching; from then on the cached
                            // branch only switches to it and refreshes it.
                            moduleConfigContainer.add(className, panel);
                            cardLayoutModulePanel.show(moduleConfigContainer, className);
                            servicePanels.put(className, panel);

                            panel.trySetData();
                        } finally {
                            ClientContext.pop();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Falls back to the placeholder card and reports the error; panel stays
                        // non-null, so the code below runs on the placeholder.
                        panel = servicePanels.get("0");
                        cardLayoutModulePanel.show(moduleConfigContainer, "0");
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
                else
                {
                    cardLayoutModulePanel.show(moduleConfigContainer, className);
                    panel.trySetData();
                }

                if(panel != null)
                {
                    if (!panel.isAllowedServiceAvaliable())
                    {
                        // Removes all children and adds back only the properties tab, dropping the
                        // tabbed view if an earlier load had shown it.
                        this.removeAll();
                        this.add( moduleTab, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0) );
                    }
                    else
                    {
                        // Read before removeAll, which takes the services tab off screen; it lets
                        // the services tab stay selected after the view is rebuilt.
                        boolean isSecondTabVisible = serviceListTab.isShowing();

                        this.removeAll();
                        this.add( mainTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0) );

                        mainTabbedPane.addTab("Свойства", moduleTab);
                        mainTabbedPane.addTab("Разрешенные услуги", serviceListTab);

                        if(isSecondTabVisible)
                        {
                            mainTabbedPane.setSelectedIndex(1);
                        }

                        // обновляем данные по сервисанным услугам
                        Request request = new Request();
                        request.setModule("contract");
                        request.setAction("ContractServices");
                        request.setContractId(getContractId());
                        request.setModuleId(getModuleId());

                        Document doc = getDocument(request);
                        // The document is stored only when its status checks out, but the table is
                        // refreshed from its "//table" node either way.
                        if( ClientUtils.checkStatus(doc))
                        {
                            setDocument(doc);
                        }
                        servicesTable.updateData(XMLUtils.selectNode(doc, "//table"));
                    }
                }

                if(panel != null)
                {
                    // Each refresh lets the current panel, loaded or placeholder, set up the
                    // shared toolbar.
                    panel.initModuleToollBar(moduleToolBar);
                }
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        else
        {
            // Without a client package there is nothing to load, so only the placeholder is shown.
            cardLayoutModulePanel.show(moduleConfigContainer, "0");
        }
    }

    private void table_mouseClicked(MouseEvent e)
    {
        // Right and middle clicks, and left single clicks, are ignored.
        if (!SwingUtilities.isLeftMouseButton(e))
        {
            return;
        }

        if (e.getClickCount() == 2)
        {
            editItem();
        }
    }

    /**
     * The same routing rule as newItem, editItem and deleteItem: module panel while its tab is
     * showing, otherwise the base class.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(moduleTab.isShowing())//делегируем служебные действия на панель модуля
        {
            panel.actionPerformed(e);
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    public void newItem()
    {
        if(moduleTab.isShowing())//делегируем служебные действия на панель модуля
        {
            panel.newItem();
        }
        else
        {
            // Id 0 makes the editor start a new record, and the service box is enabled so a
            // service can be chosen.
            serviceEditor.setId(0);
            serviceEditor.init(serviceEditor.getModule(), getModuleId());
            serviceEditor.setContractId(getContractId());
            serviceEditor.trySetData();

            serviceEditor.setServicesBoxEnable(true);
            serviceEditor.setVisible(true);
        }
    }

    @Override
    public void editItem()
    {
        if(moduleTab.isShowing())//делегируем служебные действия на панель модуля
        {
            panel.editItem();
        }
        else
        {
            // A result that parses to 0 stops the edit before the editor is touched.
            int id = Utils.parseInt(ClientUtils.getRowId(servicesTable, "Выберите услугу для редактирования", null));

            if (id == 0)
            {
                return;
            }

            serviceEditor.setId(id);
            serviceEditor.init(serviceEditor.getModule(), getModuleId());
            serviceEditor.setContractId(getContractId());
            serviceEditor.trySetData();

            // In edit mode the service can't be changed; only the comment and date come from the
            // row.
            serviceEditor.setServicesBoxEnable(false);

            // Row values are read by the column keys above from the currently selected row.
            int comboboxSelectedService = servicesTable.getSelectedRow();

            String comment = servicesTable.getRowId(comboboxSelectedService, COL_COMMENT);
            String serviceId = servicesTable.getRowId(comboboxSelectedService, COL_SERVICE_ID);
            String date = servicesTable.getRowId(comboboxSelectedService, COL_DATE);

            serviceEditor.setEditData(serviceId, comment, date);
            serviceEditor.setVisible(true);
        }
    }

    @Override
    public void deleteItem()
    {
        if(moduleTab.isShowing())//делегируем служебные действия на панель модуля
        {
            panel.deleteItem();
        }
        else
        {
            // A null id ends the delete with no request and no reload.
            String id = ClientUtils.getRowId(servicesTable, "Выберите услугу для удаления", null);
            if (id == null)
            {
                return;
            }

            // Uses the "service" column for the confirm prompt, or column "1" when that is null.
            String title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "service");
            if (title == null)
            {
                title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "1");
            }
            if (ClientUtils.confirmDelete(title))
            {
                Request request = new Request();
                request.setModule("contract");
                request.setAction("DeleteContractService");
                request.setAttribute("id", id);
                // After the delete, the contract tree is told to refresh for this module and
                // contract.
                ClientUtils.checkStatus(TransferManager.getDocument(request));
                EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
            }

            // Runs whether or not the user confirmed, so the list is always reloaded.
            setData();
        }
    }

    /**
     * Forwards a toolbar action to the first visible card; CardLayout shows one card at a time,
     * and every card added in this class is a ServicePanel, so the cast holds.
     */
    class PropertyToolBarActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            for(int i=0;i<moduleConfigContainer.getComponentCount();i++)
            {
                ServicePanel panel = (ServicePanel) moduleConfigContainer.getComponent(i);
                if(panel.isVisible())
                {
                    panel.actionPerformed(e);
                    break;
                }
            }
        }
    }
}
