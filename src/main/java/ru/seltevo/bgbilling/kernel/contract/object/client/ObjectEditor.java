/*
 * Shows one contract object: a read-only header with its title and period, and tabs for its
 * parameters, status and modules. setData reloads the header from ContractObjectService and
 * refreshes only the selected tab; a tab switch calls it again. Context passes downward: init,
 * setContractId and setId forward module, contract and object ids to the tab editors. Events pass
 * upward as property changes: "toList" from the back button, and "statusUpdate" relayed from the
 * status tab. The pencil button opens ObjectTitlePeriodEditor, which saves title and period and
 * then calls setData.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.Id;

public class ObjectEditor extends BGPanel {
    private BGTextField objectTitle = new BGTextField(50);
    private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

    private JTabbedPane tabPanel = new JTabbedPane();

    private ObjectParamEditor paramEditor = new ObjectParamEditor();
    private ObjectStatusEditor statusEditor = new ObjectStatusEditor();
    private ObjectModuleEditor moduleEditor = new ObjectModuleEditor();

    public ObjectEditor() {
        jbInit();
    }

    private void jbInit() {
        // Status changes inside the tab are fired again from this panel, so listeners on the
        // ObjectEditor hear about them without reaching into its tabs.
        statusEditor.addPropertyChangeListener(e -> {
            if ("statusUpdate".equals(e.getPropertyName())) {
                firePropertyChange("statusUpdate", e.getOldValue(), e.getNewValue());
            }
        });

        tabPanel.add(paramEditor, "Параметры объекта");
        tabPanel.add(statusEditor, "Статус объекта");
        tabPanel.add(moduleEditor, "Модули объекта");
        // Every tab switch runs setData, which reloads the header and the newly selected tab.
        tabPanel.addChangeListener(l -> {
            setData();
        });

        setLayout(new GridBagLayout());
        add(getTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 5, 0, 5), 0, 0));
        add(tabPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    }

    private JPanel getTopPanel() {
        BGButton backButton = new BGButton("К списку объектов");
        // Old and new values differ, so the property change is always delivered; the host uses
        // "toList" to go back to the object list.
        backButton.addActionListener(e -> firePropertyChange("toList", false, true));

        JButton editButton = new JButton(ClientUtils.getIcon("edit"));
        // The dialog gets the object id held by this panel at click time and loads the rest
        // itself.
        editButton.addActionListener(e -> new ObjectTitlePeriodEditor("Редактор объекта", new Id().setId(id)).open());

        // The background read while the field is still editable is set again after
        // setEditable(false), so the read-only title keeps that background.
        final Color bgColor = objectTitle.getBackground();
        objectTitle.setHorizontalAlignment(JTextField.CENTER);
        objectTitle.setEditable(false);
        objectTitle.setBackground(bgColor);
        period.setEnabled(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(backButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new BGTitleLabel("Объект:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        panel.add(objectTitle, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Период: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
        panel.add(period, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(editButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));

        return panel;
    }

    public void setData() {
        tryCall(() -> {
            ContractObject contractObject = getWebService(ContractObjectService.class, 0).contractObjectGet(
                    getContext().getContractId(), id);

            // If the service returns no object, the header keeps what it showed before, and the
            // selected tab is still refreshed below.
            if (contractObject != null) {
                period.setDateFrom(contractObject.getDateFrom());
                period.setDateTo(contractObject.getDateTo());

                objectTitle.setText(contractObject.getTitle());
            }
        });
        // Only the selected tab is refreshed; the others refresh when the tab change listener
        // calls setData.
        Component component = tabPanel.getSelectedComponent();

        if (component instanceof BGPanel) {
            ((BGPanel) component).trySetData();
        } else if (component instanceof BGUPanel) {
            ((BGUPanel) component).performAction("refresh");
        }
    }

    @Override
    public void init(String module, int moduleId) {
        // The status editor gets neither module data here nor a contract id in setContractId. It
        // is fed only an object id and a status list.
        super.init(module, moduleId);
        paramEditor.init(module, moduleId);
        moduleEditor.init(module, moduleId);
    }

    public void setStatusList(List<Status> statusList) {
        statusEditor.setStatusList(statusList);
    }

    @Override
    public void setContractId(int id) {
        super.setContractId(id);
        paramEditor.setContractId(id);
        moduleEditor.setContractId(id);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        paramEditor.setId(id);
        // Object id 0 is passed to the status editor as -1.
        statusEditor.setObjectId(id == 0 ? -1 : id);

        moduleEditor.setId(id);
    }

    public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
        paramEditor.setContractObjectEditor(contractObjectEditor);
    }

    /**
     * Edits the title and period of the object whose id is in data. It loads a fresh copy from the
     * service when the dialog is built and writes the changed fields back to that copy on Apply.
     */
    class ObjectTitlePeriodEditor extends BGEditorDialog<Id> {
        private ContractObject contractObject;

        public ObjectTitlePeriodEditor(String title, Id data) {
            super(title, data);
        }

        private BGTextField title = new BGTextField(50);
        /**
         * This field hides the outer panel's period; the dialog reads and writes only its own
         * copy.
         */
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

        public void doDialogPanel() {
            addFieldV("Название объектa:", title);
            addFieldV("Период:", period);

            // The object is loaded while the form is built. doApply uses this same instance, so
            // unchanged fields keep the values loaded here.
            tryCall(() -> {
                contractObject = ObjectEditor.this.getWebService(ContractObjectService.class, 0).contractObjectGet(
                        ObjectEditor.this.getContext().getContractId(), data.getId());

                title.setText(contractObject.getTitle());
                period.setDateFrom(contractObject.getDateFrom());
                period.setDateTo(contractObject.getDateTo());
            });
        }

        @Override
        public boolean doApply() throws Exception {
            return tryCallBoolean(() -> {
                contractObject.setTitle(title.getText());
                contractObject.setDateFrom(period.getDateFrom());
                contractObject.setDateTo(period.getDateTo());

                ObjectEditor.this.getWebService(ContractObjectService.class, 0).contractObjectUpdate(
                        ObjectEditor.this.getContext().getContractId(), contractObject);

                // After a save the outer panel reloads its header and selected tab, so the new
                // title and period show without reopening the object.
                ObjectEditor.this.setData();
            });
        }
    }
}
