/*
 * A Swing tab of the contract pattern editor that lists object types with amounts and lets the
 * user add, edit and delete them. setPatternData parses the object elements of the pattern XML
 * into contractPatternObjectItems. That list is the state shared by the refresh and delete
 * actions, the editor dialog, the table model and setRequestData. The table model shows the list
 * and resolves type titles from objectTypes; getObjectTypes loads objectTypes from
 * ContractObjectService when it is null, and resetData clears it. setRequestData sends the list as
 * a comma-separated typeId:amount string in the objects attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Панель для управления вкладкой "объекты" в шаблоне создания договора
 */
public class ContractPatternObjectsTabPanel extends PatternBaseTabPanel {

    /**
     * Узел с объектами в шаблоне
     */
    private static final String OBJECTS_NODE = "objects";

    /**
     * Модель данных таблицы
     */
    private ContractObjectPatternTable objectTableModel = new ContractObjectPatternTable();

    /**
     * Список типов объектов
     */
    private List<ObjectType> objectTypes = null;

    /**
     * Объекты контракта
     */
    private List<ContractPatternObjectItem> contractPatternObjectItems = new ArrayList<>();

    public ContractPatternObjectsTabPanel(Document moduleDoc) {
    }

    @Override
    protected void jbInit() throws Exception {
        // Панель с кнопками управления таблицей
        BGToolBar toolBar = new BGToolBar(true, true);
        // Fetches by key the actions that initActions registers.
        toolBar.add(getActionMap().get("item.add"));
        toolBar.add(getActionMap().get("item.edit"));
        toolBar.add(getActionMap().get("item.delete"));
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // The glue takes all extra width (weightx 1), so the toolbar stays at the left.
        topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        BGUTable table = new BGUTable(objectTableModel);
        // Single selection fits the edit and delete actions, which act on one selected row through
        // optSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        BGSwingUtilites.handleEdit(table, this, "item.edit");
    }

    /**
     * Calls the web service only while the field is null, so later calls reuse the loaded list
     * until resetData clears it.
     */
    private List<ObjectType> getObjectTypes() {
        if (objectTypes == null) {
            tryCall(() -> objectTypes = getWebService(ContractObjectService.class, 0).objectTypeList(false));
        }
        return objectTypes;
    }

    @Override
    public void setPatternData(Element pattern) throws Exception {
        List<ContractPatternObjectItem> items = new ArrayList<>();
        // The // prefix makes the XPath search from the document root, not only below the given
        // element.
        Element objects = XMLUtils.selectElement(pattern, "//" + OBJECTS_NODE);
        if (objects != null) {
            NodeList objectNodes = objects.getElementsByTagName("object");
            Element child;
            for (int i = 0; i < objectNodes.getLength(); i++) {
                child = (Element) objectNodes.item(i);
                // Each object element supplies type and amount attributes, read with
                // Utils.parseInt. Example: an element with type 3 and amount 2 becomes the item
                // (3, 2).
                items.add(new ContractPatternObjectItem(Utils.parseInt(child.getAttribute("type")), Utils.parseInt(child.getAttribute("amount"))));
            }
        }
        // The list is replaced, not merged. A pattern without an objects node leaves an empty
        // list. The table is filled later by the refresh action.
        contractPatternObjectItems = items;
    }

    @Override
    public void resetData() {
        // Empties the table and forces getObjectTypes to reload the types on its next call.
        // contractPatternObjectItems is kept.
        objectTableModel.deleteRows();
        objectTypes = null;
    }

    @Override
    public boolean setRequestData(Request request) {
        // Example: the items (3, 2) and (7, 1) give "3:2,7:1".
        request.setAttribute("objects", contractPatternObjectItems.stream()
                .map(item -> item.getTypeId() + ":" + item.getAmount())
                .collect(Collectors.joining(",")));
        return true;
    }

    @Override
    public void initUI() {
        // Runs the refresh action registered in initActions, which loads the types and fills the
        // table.
        performAction("refresh");
    }


    /**
     * Инициализация действий
     */
    protected void initActions() {
        // Кнопка обновления данных
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // The types are loaded before setData because the typeId column needs them to build
            // titles.
            objectTypes = getObjectTypes();
            objectTableModel.setData(contractPatternObjectItems);
        });
        // Кнопка добавления редактора с нулевыми значениями
        new AbstractBGUPanel.BGActionItemAdd(this, e -> new ContractPatternObjectEditor("Редактор шаблона объектов", new ContractPatternObjectItem(0, 0)).open());
        // Кнопка редактирования по двойному клику
        new AbstractBGUPanel.BGActionItemEdit(this, e -> objectTableModel.optSelectedRow()
                .ifPresentOrElse(
                        item -> new ContractPatternObjectEditor("Редактор шаблона объектов", item).open(),
                        () -> ClientUtils.showErrorMessageDialog("Выберите записть в таблице")
                )
        );
        // Кнопка удаления элемента таблицы
        new AbstractBGUPanel.BGActionItemDelete(this, e -> objectTableModel.optSelectedRow()
                .ifPresentOrElse(
                        item -> {
                            // Nothing changes unless the user confirms the delete.
                            if (ClientUtils.confirmDelete("выбранный элемент таблицы")) {
                                // Removes the instance shown in the selected row, then rebuilds
                                // the table from the shared list.
                                contractPatternObjectItems.remove(item);
                                objectTableModel.setData(contractPatternObjectItems);
                            }
                        },
                        () -> ClientUtils.showErrorMessageDialog("Выберите строку!")
                )
        );
    }

    /**
     * Редактор строк таблицы
     */
    public class ContractPatternObjectEditor extends BGEditorDialog<ContractPatternObjectItem> {
        private BGUComboBox<IdTitle> objectsCB = new BGUComboBox<>();
        private BGIntTextField amountTF = new BGIntTextField(30);

        public ContractPatternObjectEditor(String title, ContractPatternObjectItem data) {
            super(title, data);
        }

        /**
         * Добавляем данные диалога в панель редактирования
         */
        public void doDialogPanel() {
            // Every component sits in column 0 with a RELATIVE row. The type label, combo box,
            // amount label and amount field therefore stack top to bottom in the order they are
            // added.
            panel.add(new JLabel("Тип объекта:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(objectsCB, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Количество:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(amountTF, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            List<IdTitle> list = new ArrayList<>();
            list.addAll(getObjectTypes().stream().toList());
            // A placeholder with id 0 goes first. doApply refuses id 0, so the user has to pick a
            // real type.
            list.add(0, new IdTitle(0, "===== не выбран ====="));

            objectsCB.setData(list);
            // Selects the entry whose id equals the item's typeId and falls back to the
            // placeholder. A new item of type 0 matches the placeholder directly.
            objectsCB.setSelectedItem(objectsCB.getData().stream().filter(idTitle -> idTitle.getId() == data.getTypeId())
                    .findFirst()
                    .orElse(objectsCB.getData().get(0)));
            amountTF.setText(String.valueOf(data.getAmount()));
        }

        @Override
        public boolean doApply() throws Exception {
            IdTitle idTitle = objectsCB.getSelectedItem();
            if (idTitle == null || idTitle.getId() == 0) {
                ClientUtils.showErrorMessageDialog("Выберите тип объекта");
                return false;
            }
            IdTitle type;
            int amount = Utils.parseInt(amountTF.getText());
            // Zero and negative amounts are refused, and the dialog stays open.
            if (amount <= 0) {
                ClientUtils.showErrorMessageDialog("Введите значение количества больше нуля!");
                return false;
            }
            type = objectsCB.getSelectedItem();
            // Items are unique by type. A type that is already listed has its amount overwritten;
            // otherwise a new item is appended. Example: with (3, 2) in the list, saving type 3
            // with amount 5 leaves (3, 5).
            contractPatternObjectItems.stream()
                    .filter(contractItem -> contractItem.getTypeId() == type.getId()).findFirst()
                    .ifPresentOrElse(contractItem -> contractItem.setAmount(amount),
                            () -> contractPatternObjectItems.add(new ContractPatternObjectItem(type.getId(), amount)));

            // The selected row is read before setData and set again afterwards, so the selection
            // survives the rebuild.
            ContractPatternObjectItem item = objectTableModel.getSelectedRow();
            objectTableModel.setData(contractPatternObjectItems);
            objectTableModel.fireTableDataChanged();
            objectTableModel.setSelectedRow(item);

            return true;
        }
    }

    /**
     * Модель данных для таблицы объектов по умолчанию в окне создания договора
     */
    class ContractObjectPatternTable extends BGTableModel<ContractPatternObjectItem> {
        public ContractObjectPatternTable() {
            super(ContractObjectPatternTable.class.getName());
        }

        protected void initColumns() {
            // The typeId column is rendered through getValue as a title followed by the id.
            addColumn("Тип объекта", 200, 500, -1, "typeId", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Количество", 200, 200, 200, "amount", false, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue(ContractPatternObjectItem val, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("typeId".equals(identifier)) {
                // Looks up the title in objectTypes, which the refresh action loads before filling
                // the table. An id not in that list shows ???. Example: type 3 with the title
                // Phone gives "Phone [ID#3]".
                return objectTypes.stream()
                        .filter(objectType -> objectType.getId() == val.getTypeId())
                        .findFirst()
                        .map(ObjectType::getGuiTitle)
                        .orElse("???")
                        + " [ID#" + val.getTypeId() + "]";
            }
            return super.getValue(val, column);
        }
    }

    /**
     * Информация о типе и количестве объектов контракта по умолчанию
     */
    public class ContractPatternObjectItem {
        private int typeId = 0;
        private int amount = 0;

        public ContractPatternObjectItem(int typeId, int amount) {
            this.typeId = typeId;
            this.amount = amount;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getAmount() {
            return amount;
        }

        /**
         * Only the amount can be changed. typeId stays fixed, which is why doApply matches on type
         * to choose between updating and appending.
         */
        public void setAmount(int amount) {
            this.amount = amount;
        }
    }
}
