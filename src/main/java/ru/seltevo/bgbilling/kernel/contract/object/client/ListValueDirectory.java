/*
 * Edits the values of list-type object parameters. The upper list holds the parameters and the
 * lower list holds the values of the chosen parameter. Picking a parameter fills the value list
 * through showValues. The toolbar commands, and a mouse click on a value, go through
 * actionPerformed, which opens ListValueEditor or deletes the value. Each save or delete calls the
 * service and then reloads the values of the parameter that is still selected.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

public class ListValueDirectory
    extends BGPanel
    implements ActionListener
{
    /**
     * Parameters from getListParameters; the selection here decides what valuesList shows and
     * which parameter new values belong to.
     */
    private BGUList<BGUListItem> paramList = new BGUList<>();
    /**
     * Values of the selected parameter; each item's id is the id of the value.
     */
    private BGUList<BGUListItem> valuesList = new BGUList<>();

    private ContractObjectService contractObjectService;

    public ListValueDirectory() {
        jbInit();
        ClientUtils.addShowCodeListener(valuesList);

    }

    private void jbInit() {

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // The default toolbar buttons send their commands, such as newItem, editItem and
        // deleteItem, to this panel's actionPerformed.
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);

        JPanel paramViewer = new JPanel(new GridBagLayout());
        paramViewer.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0,0, 0,0), 0,0));
        paramViewer.add(new JScrollPane(valuesList), new GridBagConstraints(1, 0, 1,1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0));

        BGSplitPaneNoBorder mainSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, getParamPanel(), paramViewer, 500L);

        setLayout(new GridBagLayout());
        add(mainSplit, new GridBagConstraints(0, 0, 1 ,1 , 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));

        paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Single selection plus the adjusting check means each parameter choice calls showValues
        // once.
        paramList.getSelectionModel().addListSelectionListener(l -> {
            if (!l.getValueIsAdjusting()) {
                showValues();
            }
        });

        // A mouse click on a value is turned into a synthetic editItem event, so it follows the
        // same path as the edit button.
        BGSwingUtilites.handleLDMouseClicked(valuesList, (e) -> {actionPerformed(new ActionEvent(this, 0, "editItem"));});
    }

    private JPanel getParamPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Параметры: "), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JScrollPane(paramList), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Called by the host panel when this directory is shown. It replaces only the parameter list;
     * the values follow from the parameter selection listener.
     */
    public void setData() throws Exception {
        paramList.setData(getContractObjectService().getListParameters().stream()
            .map(BGUListItem::new)
            .toList());
    }

    // Отображение значений выбранного параметра
    private void showValues() {
        // With no parameter selected, the value list is cleared and no service call is made.
        // Service errors are passed to tryCall.
        paramList.optSelectedValue().ifPresentOrElse(
                p -> tryCall(() -> valuesList.setData(getContractObjectService()
                    .getValuesForListParameter(p.getId()).stream()
                    .map(BGUListItem::new)
                    .toList())),
                () -> valuesList.setData(Collections.emptyList())
        );
    }

    private void deleteValue() {
        // -1 means no value is selected. The check below also skips ids of 0 or less, so the
        // delete confirmation appears only for a real value.
        int valueId = valuesList.optSelectedValue().map(BGUListItem::getId).orElse(-1);
        if (valueId > 0 && ClientUtils.confirmDelete("значение")) {
            tryCall(() -> {
                getContractObjectService().deleteListParameterValue(valueId);
                // The list is reloaded inside the same tryCall, so it is refreshed only if the
                // delete succeeded.
                showValues();
            });
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command != null) {
            // A new value needs a chosen parameter. It starts with id 0 and an empty title, and
            // its parameter id is taken from the selection.
            if (command.equals("newItem")) {
                paramList.optSelectedValue().ifPresentOrElse(
                        (p) -> new ListValueEditor("Новое значение списка", new ListValue(0, "").setParamId(p.getId())).open(),
                        () -> ClientUtils.showMessageDialog("Выберите параметр")
                );
            }

            // This is a separate if rather than an else-if, but the commands are distinct strings,
            // so at most one branch runs for each event.
            if (command.equals("editItem")) {
                valuesList.optSelectedValue().ifPresentOrElse(
                    v ->
                        new ListValueEditor("Редактирование значения списка", new ListValue(v.getId(), v.getTitle())).open(),
                    () ->  ClientUtils.showErrorMessageDialog("Выберите значение!")
                );
            } else if (command.equals("deleteItem")) {
                deleteValue();
            }
        }
    }

    private ContractObjectService getContractObjectService() {
        // Hands back the cached service, or asks getWebService for it and stores it in the field.
        return Optional.ofNullable(contractObjectService)
            .orElse(contractObjectService = getWebService(ContractObjectService.class, 0));
    }

    class ListValueEditor extends BGEditorDialog<ListValue> {

        private BGTextField valueTitle_TF = new BGTextField(40);

        public ListValueEditor(String title, ListValue data) {
            super(title, data);
        }

        public void doDialogPanel() {
            addFieldV("Значение: ", valueTitle_TF);
            valueTitle_TF.setText(data.getTitle());
        }

        @Override
        public boolean doApply() throws Exception {
            // The value is attached to whichever parameter is selected when Apply is pressed. -1
            // means none is selected, and the dialog then stays open.
            int paramId = paramList.optSelectedValue().map(BGUListItem::getId).orElse(-1);

            if (paramId < 0) {
                ClientUtils.showErrorMessageDialog("Выберите параметр!");
                return false;
            }

            final String title = valueTitle_TF.getText();

            // Blank titles are rejected before any service call, and the false return keeps the
            // dialog open.
            if (Utils.isBlankString(title)) {
                ClientUtils.showErrorMessageDialog("Введите значение!");
                return false;
            }

            // An id of 0 comes from newItem and any other id from editItem. Both go through
            // updateListParameterValue, and after the call the value list of the selected
            // parameter is reloaded.
            return tryCallBoolean(() -> {
                ListValue value = new ListValue(data.getId(), title).setParamId(paramId);
                getContractObjectService().updateListParameterValue(value);
                showValues();
            });
        }
    }
}
