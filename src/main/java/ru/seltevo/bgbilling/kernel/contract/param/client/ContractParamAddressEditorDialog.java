/*
 * Swing editor for one address-valued parameter: a contract parameter, a contract-object
 * parameter, a new-contract parameter or an attribute. doDialogPanel builds two tabs, one for a
 * house picked from the directory plus flat, room, entrance and floor fields, and one for a
 * free-text address. It then loads the current EntityAttrAddress from the web service that matches
 * data.entityType, or from data.getValue(), and fills the fields from it. While a house is
 * selected, edits to those fields and to the comment are copied into attrAddress and the
 * address-format table is rebuilt. needUpdateFormatTable switches this off while the fields are
 * first filled. doApply chooses deletion, a directory save or a free-text save from the checkbox
 * and the selected tab; new-contract and attribute parameters only get their result written into
 * data.value.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

public class ContractParamAddressEditorDialog
        extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * The address being edited, shared by every method here. It is created or loaded in
     * doDialogPanel and must be non-null before any listener fires or doApply runs.
     */
    private EntityAttrAddress attrAddress;

    /**
     * Enabled or disabled only by setDocument, from the create flag in the response.
     */
    private BGButton newHouseButton = new BGButton("+");

    /**
     * Tab index 0 is the directory address and index 1 is the free-text address; doApply branches
     * on this index.
     */
    private JTabbedPane directoryOrCustomPanel = new JTabbedPane();

    // отказ от адреса
    private JCheckBox addressNone = new JCheckBox("удалить адресный параметр");

    // поле для ввода номера квартиры
    private BGTextField flat = new BGTextField();
    // поле для ввода номера комнаты
    private BGTextField room = new BGTextField();

    // поле для номера подъезда
    private BGIntTextField pod = new BGIntTextField();
    // поле для номера этажа
    private BGTextField floor = new BGTextField();

    // поле для ввода "адрес иного формата"
    private BGTextArea addressCustom = new BGTextArea(3, 70);

    // комментарий к адресу
    private BGTextArea addressComment = new BGTextArea(2, 70);

    // выбор дома из справочника
    private JButton houseButton = new JButton();

    /**
     * Built in getTabPanel, which runs before setSelectedHouse or setAdditionalInfo can reach it.
     */
    private BGTable additionalInfoTable;

    /**
     * Rows hold the available address formats; each row's select flag acts as a radio button, so
     * at most one is meant to be true.
     */
    private AddressFormatTableModel addressFormatTableModel = new AddressFormatTableModel();
    private AddressCustomFieldTableModel addressCustomFieldTableModel = new AddressCustomFieldTableModel();
    private BGUTable addressFormatTable = new BGUTable(addressFormatTableModel);

    /**
     * Range strings from the house data or from setDocument's extra params. While either is null,
     * onFlatChanged does not auto-fill the matching field.
     */
    private String entranceRange = null;
    private String floorRange = null;

    /**
     * Cleared while doDialogPanel fills the text fields, so those setText calls do not trigger a
     * format-table reload through AddressDocumentListener.
     */
    private boolean needUpdateFormatTable = true;

    private boolean canCreateHouse = false;

    /**
     * Not reassigned anywhere in this class, so setDocument always takes the free-text address
     * attribute when it is present.
     */
    private boolean addressCustomFlag = true;

    public ContractParamAddressEditorDialog(String title, ContractParamEditorData data)
    {
        super(title, data);
    }

    @Override
    public void doDialogPanel()
    {
        // добавляем табы: адрес из справочника и пользовательский адрес
        directoryOrCustomPanel.add(getDirectoryPanel(), "адрес из справочника");
        directoryOrCustomPanel.add(getCustomPanel(), "пользовательское значение адреса");

        // The comment area gets its own listener here; getFlatPanel attaches a listener only to
        // flat, room, pod and floor.
        addressComment.getDocument().addDocumentListener(new AddressDocumentListener());

        // Tab order runs house button, flat, room, pod, floor, comment, and wraps at both ends;
        // setFocusCycleRoot keeps focus cycling inside the panel.
        panel.setFocusTraversalPolicy(getFocus());
        panel.setFocusCycleRoot(true);

        panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(directoryOrCustomPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Комментарий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JScrollPane(addressComment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

        panel.add(addressNone, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        // Stays 0 for new-contract and attribute parameters; it is used only when a default
        // address has to be built.
        int entityId = 0;
        switch (data.entityType)
        {
            case CONTRACT_PARAMETER:
            {
                entityId = data.contractId;

                // Loaded through tryCall. If attrAddress is still null afterwards, the default
                // below is created.
                tryCall(() -> {
                    attrAddress = (EntityAttrAddress) (data.clientContext
                            .getWebService(ContractService.class, 0)).contractParameterGet(data.contractId, data.parameterId);
                });
            }
            break;
            case OBJECT_PARAMETER:
            {
                entityId = data.objectId;

                tryCall(() -> {
                    attrAddress = (EntityAttrAddress) (data.clientContext
                            .getWebService(ContractObjectService.class, 0)).objectParameterGet(data.contractId, data.objectId, data.parameterId);
                });
            }
            break;
            case NEW_CONTRACT_PARAMETER:
            case ATTRIBUTE_PARAMETER:
            {
                // The caller supplies the current value directly; it may be null, which also leads
                // to the default.
                attrAddress = (EntityAttrAddress) data.getValue();
            }
            break;
            default:
                break;
        }

        // Default values: format key "0", house id -1 for no house, and floor -100, the value this
        // dialog uses for an empty floor.
        if (attrAddress == null)
        {
            attrAddress = new EntityAttrAddress(entityId, data.parameterId).setFormatKey("0").setHouseId(-1).setFloor(-100);
        }

        // A positive house id loads that house's data and formats. For 0 or a negative id the
        // button shows the not-selected label.
        if (attrAddress.getHouseId() > 0)
            setSelectedHouse(attrAddress.getHouseId());
        else
            houseButton.setText(attrAddress.getHouseId() > 0
                    ? "<html><div style=\"text-align: center;\">" + attrAddress.getTitle() + "</div></html>"
                    : "не выбран");

        // Suppresses the document listeners' reload while the next setText calls run.
        needUpdateFormatTable = false;

        flat.setText(attrAddress.getFlat());
        room.setText(attrAddress.getRoom());
        // Floor -100 and any negative pod are shown as empty fields. A real floor such as -1 is
        // shown as "-1".
        floor.setText(attrAddress.getFloor() > -100 ? String.valueOf(attrAddress.getFloor()) : "");
        pod.setText(attrAddress.getPod() >= 0 ? String.valueOf(attrAddress.getPod()) : "");

        addressComment.setText(attrAddress.getComment());

        needUpdateFormatTable = true;

        // по умолчанию показываем табу, в котором выбираем адреса из справочника, если в параметре хранится адрес
        directoryOrCustomPanel.setSelectedIndex(attrAddress.getHouseId() == 0 ? 1 : 0);

        addressCustom.setText(attrAddress.getHouseId() == 0 ? attrAddress.getTitle() : "");

        // Fills the format table. With no positive house id this sets an empty list, which clears
        // the table.
        tryCall(() -> {
            setAddressFormatTableData(attrAddress);
        });
    }

    /**
     * Stacks three rows vertically: house chooser, room fields, and the format/extra-info tabs.
     */
    private JPanel getDirectoryPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // выбор дома
        panel.add(getHousePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // информация по адресу
        panel.add(getFlatPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // вывод формата адреса и доп.информации по дому
        panel.add(getTabPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Builds the free-text tab: the addressCustom text area, whose text becomes the title on save,
     * and a single-selection table of ten named address parts, all with null values.
     */
    private JPanel getCustomPanel()
    {
        BGUTable table = new BGUTable(addressCustomFieldTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        List<AddressCustomField> addressCustomFields = new ArrayList<>();

        addressCustomFields.add(new AddressCustomField("postIndex", "Почтовый индекс", null));
        addressCustomFields.add(new AddressCustomField("country", "Страна", null));
        addressCustomFields.add(new AddressCustomField("region", "Регион", null));
        addressCustomFields.add(new AddressCustomField("area", "Район", null));
        addressCustomFields.add(new AddressCustomField("city", "Город", null));
        addressCustomFields.add(new AddressCustomField("street", "Улица", null));
        addressCustomFields.add(new AddressCustomField("house", "Дом", null));
        addressCustomFields.add(new AddressCustomField("flat", "Квартира", null));
        addressCustomFields.add(new AddressCustomField("room", "Комната", null));
        addressCustomFields.add(new AddressCustomField("ext", "Подъезд, этаж", null));

        addressCustomFieldTableModel.setData(addressCustomFields);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(BGSwingUtilites.wrapScrollPane(addressCustom, 100, 60), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(table, 100, 240), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * The delete checkbox takes precedence over the selected tab. Only failed field validation
     * returns false here; updateAddress's boolean is not used, so a declined duplicate warning
     * still returns true.
     */
    @Override
    public boolean doApply()
            throws Exception
    {
        if (addressNone.isSelected())
        {
            deleteAddress();
            return true;
        }

        // A tab index other than 0 or 1, for example -1 when no tab is selected, saves nothing and
        // returns true.
        int tabIndex = directoryOrCustomPanel.getSelectedIndex();
        if (tabIndex == 0)
        {
            if (!checkAddresParameter())
                return false;

            updateAddress();
        }
        else if (tabIndex == 1)
        {
            updateAddressCustom();
        }

        return true;
    }

    /**
     * All three document events go to updateTable, so any insert, removal or attribute change in a
     * watched field triggers the same refresh.
     */
    class AddressDocumentListener
            implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            updateTable(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            updateTable(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            updateTable(e);
        }

        private void updateTable(DocumentEvent e)
        {
            // Only reacts after initial filling is done and while a directory house is chosen.
            if (needUpdateFormatTable && attrAddress.getHouseId() > 0)
            {
                // Deferred with invokeLater so the fields are read and the table rebuilt after the
                // current document notification has finished.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tryCall(() -> {
                            attrAddress.setFlat(flat.getText().trim());
                            attrAddress.setRoom(room.getText().trim());
                            // An empty or non-numeric floor becomes -100, the empty-floor value.
                            // The comment is copied untrimmed here; updateAddress trims it later.
                            attrAddress.setFloor(Utils.parseInt(floor.getText(), -100));
                            attrAddress.setPod(Utils.parseInt(pod.getText()));
                            attrAddress.setComment(addressComment.getText());

                            setAddressFormatTableData(attrAddress);
                        });
                    }
                });
            }
        }
    }

    private BGTabbedPane getTabPanel()
    {

        addressFormatTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A single click clears every row's select flag and then sets the clicked row's flag, so
        // the table behaves like one radio group. updateUI and repaint then redraw the renderers.
        addressFormatTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                if (mouseEvent.getClickCount() == 1)
                {
                    AddressFormatRow row = addressFormatTableModel
                            .getSelectedRow();
                    if (row != null)
                    {
                        addressFormatTableModel.getRows().forEach(a -> {
                            a.setSelect(false);
                        });
                        row.setSelect(true);
                        addressFormatTable.updateUI();
                        addressFormatTable.repaint();
                    }
                }
            }
        });

        // Таблица с дополнительной информацией по дому
        additionalInfoTable = new BGTable();
        additionalInfoTable.addColumn("paramName", "Параметр", new int[]{100, 150, 200}, false);
        additionalInfoTable.setAutoResizeMode(BGTable.AUTO_RESIZE_NEXT_COLUMN);
        additionalInfoTable.addColumn("paramValue", "Значение", new int[]{-1, -1, -1}, false);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.add(new JScrollPane(additionalInfoTable), BorderLayout.CENTER);

        // Two sub-tabs: the selectable address formats, and extra information about the house.
        BGTabbedPane additionalHouseInfoPanel = new BGTabbedPane();
        additionalHouseInfoPanel.add(new JScrollPane(addressFormatTable), "Формат адреса");
        additionalHouseInfoPanel.add(infoPanel, "Дополнительная информация");
        BGSwingUtilites.setDimension(additionalHouseInfoPanel, 500, 150);

        return additionalHouseInfoPanel;
    }

    private JPanel getFlatPanel()
    {
        // One listener instance is shared by room, floor, pod and flat.
        AddressDocumentListener addressDocumentListener = new AddressDocumentListener();

        room.setHorizontalAlignment(SwingConstants.CENTER);
        room.getDocument().addDocumentListener(addressDocumentListener);

        floor.setColumns(3);
        floor.setHorizontalAlignment(SwingConstants.CENTER);
        floor.getDocument().addDocumentListener(addressDocumentListener);

        pod.setColumns(3);
        pod.getDocument().addDocumentListener(addressDocumentListener);

        flat.setColumns(10);
        flat.setHorizontalAlignment(SwingConstants.CENTER);
        flat.setMinimumSize(new Dimension(80, 10));
        flat.getDocument().addDocumentListener(addressDocumentListener);
        // Enter and focus loss both call onFlatChanged, which can fill pod and floor from the flat
        // number. Plain typing does not.
        flat.addActionListener(e -> onFlatChanged());
        flat.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                onFlatChanged();
            }
        });

        // Labels sit in row 0 and fields in row 1, in four columns: flat, room, pod, floor.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Помещение ( квартира, офис и т.д.)"));

        panel.add(new JLabel("Номер: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(flat, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(new JLabel("Комната: "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(room, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(new JLabel("Подъезд: "), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(pod, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(new JLabel("Этаж: "), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(floor, new GridBagConstraints(3, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    private JPanel getHousePanel()
    {
        newHouseButton.setToolTipText("Добавить новый дом");

        // The new-house dialog receives this editor as an argument.
        newHouseButton.addActionListener(e -> {
            new AddressHouseAddNewDialog("Добавить новый дом", this,
                    data.clientContext).open();
        });

        Dimension dimension = new Dimension(400, 60);
        houseButton.setMinimumSize(dimension);
        houseButton.setPreferredSize(dimension);
        houseButton.requestFocusInWindow();
        // The search dialog is handed an empty House. After setVisible returns, an id above 0
        // selects that house; otherwise the current house stays.
        houseButton.addActionListener(e -> {
            House house = new House();
            new AddressHouseSearchDialog("Выбор дома из справочника", house, data.clientContext).getDialog().setVisible(true);
            if (house.getId() > 0)
            {
                setSelectedHouse(house.getId());
            }
        });
        houseButton.setBackground(UIManager.getColor("TextField.background"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Дом "));

        // The house button spans two rows in column 0, with the "+" button beside it in column 1.
        panel.add(houseButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 2, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        panel.add(newHouseButton, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.NORTH,
                GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * For a contract parameter, the server's CheckAddressInfo action is asked about duplicates
     * first. Any status other than "ok" shows a yes/no prompt, and No leaves result false, so
     * nothing is sent. Object parameters skip the check. The comment and chosen format are then
     * copied in, and the service update runs only while result is true.
     */
    private boolean updateAddress()
            throws Exception
    {
        boolean result = true;

        switch (data.entityType)
        {
            case CONTRACT_PARAMETER:
            {
                Request request = new Request().setModule("contract").setAction("CheckAddressInfo")
                        .setAttribute("pid", data.parameterId).setContractId(data.contractId);
                // Requires flat and room to be non-null; checkAddresParameter sets both before
                // doApply reaches this point.
                setAddressDataToRequest(request);

                Document doc = TransferManager.getDocument(request);

                // DOM getAttribute returns "" for a missing attribute, so a response without a
                // status is also treated as a duplicate warning.
                String status = doc.getDocumentElement().getAttribute("status");
                if (!status.equals("ok"))
                {
                    // Example: count "3" and contract "12, 15" give the message: same address in 3
                    // contracts, then "( 12, 15 )", then the question.
                    StringBuilder message = new StringBuilder()
                            .append("Аналогичный адрес есть в ")
                            .append(doc.getDocumentElement().getAttribute("count"))
                            .append(" договорах");

                    String contracts = doc.getDocumentElement().getAttribute("contract");
                    if (contracts != null && contracts.length() > 0)
                    {
                        message.append("\n( ").append(contracts).append(" )");
                    }
                    message.append("\nПродолжить?");

                    result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message.toString(),
                            "Дублируется адрес", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
            }
            break;
            case NEW_CONTRACT_PARAMETER:
            {
                // надо обновить data, приложение должно это учесть на своей стороне
                data.value = attrAddress;
                result = false;
            }
            break;
            case ATTRIBUTE_PARAMETER:
            {
                // надо обновить data, приложение должно это учесть на своей стороне
                data.value = attrAddress;
            }
            break;
            default:
                break;
        }

        // комментарий
        attrAddress.setComment(addressComment.getText().trim());
        // полное значение адреса
        if (attrAddress.getHouseId() > 0)
        {
            // The checked format row supplies both the stored full title and the format key. With
            // no row checked, both keep their earlier values.
            AddressFormatRow formatRow = addressFormatTableModel.getRows().stream()
                    .filter(a -> a.select).findFirst().orElse(null);

            if (formatRow != null)
            {
                attrAddress.setTitle(formatRow.getAddress());
                attrAddress.setFormatKey(formatRow.getKey());
            }
        }

        if (result)
        {
            result = updateAddressParameter();
        }

        return result;
    }

    /**
     * Sends the address through the contract or object service, then publishes
     * UpdateContractTreeEvent for data.contractId. Any other entity type returns true without a
     * call or an event.
     */
    protected boolean updateAddressParameter()
            throws Exception
    {
        boolean result = true;

        switch (data.entityType)
        {
            case CONTRACT_PARAMETER:
            {
                data.clientContext.getWebService(ContractService.class, 0)
                        .contractParameterAddressUpdate(data.contractId, attrAddress);
            }
            break;
            case OBJECT_PARAMETER:
            {
                data.clientContext.getWebService(ContractObjectService.class)
                        .objectParameterAddressUpdate(data.contractId, attrAddress);
            }
            break;
            default:
                return result;
        }

        EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));

        return result;
    }

    protected void setAddressDataToRequest(Request request)
    {
        // flat and room are trimmed here, so both must be non-null.
        request.setAttribute("hid", attrAddress.getHouseId()).setAttribute("flat", attrAddress.getFlat().trim())
                .setAttribute("room", attrAddress.getRoom().trim()).setAttribute("pod", attrAddress.getPod())
                .setAttribute("floor", attrAddress.getFloor()).setAttribute("comment", attrAddress.getComment());
    }

    protected void updateAddressCustom()
            throws Exception
    {
        // House id 0 marks a free-text address, and flat, room, floor and pod are zeroed. These
        // are real zeros, not the -1 and -100 used for empty fields.
        attrAddress.setHouseId(0);
        attrAddress.setFlat("");
        attrAddress.setRoom("");
        attrAddress.setFloor(0);
        attrAddress.setPod(0);

        switch (data.entityType)
        {
            case CONTRACT_PARAMETER:
            {
                attrAddress.setTitle(addressCustom.getText());
                attrAddress.setComment(addressComment.getText());

                // The contract branch uses the general parameter update, while the object branch
                // uses the address-specific update.
                data.clientContext.getWebService(ContractService.class, 0)
                        .contractParameterUpdate(data.contractId, attrAddress);
            }
            break;
            case OBJECT_PARAMETER:
            {
                attrAddress.setTitle(addressCustom.getText());
                attrAddress.setComment(addressComment.getText());

                data.clientContext.getWebService(ContractObjectService.class, 0)
                        .objectParameterAddressUpdate(data.contractId, attrAddress);
            }
            break;
            case NEW_CONTRACT_PARAMETER:
            case ATTRIBUTE_PARAMETER:
            {
                attrAddress.setTitle(addressCustom.getText());
                attrAddress.setComment(addressComment.getText());

                // надо обновить data, приложение должно это учесть на своей стороне
                data.value = attrAddress;
            }
            break;
            default:
                break;
        }
    }

    /*
     * удалить адрес
     */
    protected void deleteAddress()
            throws Exception
    {
        // A contract address is cleared by sending house id -1 through the address update. An
        // object address uses a dedicated delete call. New-contract and attribute parameters just
        // set data.value to null.
        switch (data.entityType)
        {
            case CONTRACT_PARAMETER:
            {
                attrAddress.setHouseId(-1);
                (data.clientContext
                        .getWebService(ContractService.class, 0))
                        .contractParameterAddressUpdate(data.contractId,
                                attrAddress);
            }
            break;
            case OBJECT_PARAMETER:
            {
                (data.clientContext
                        .getWebService(ContractObjectService.class, 0))
                        .objectParameterAddressDelete(data.contractId,
                                data.objectId, data.parameterId);
            }
            break;
            case NEW_CONTRACT_PARAMETER:
            case ATTRIBUTE_PARAMETER:
            {
                data.value = null;
            }
            break;
            default:
                break;
        }
    }

    /**
     * Проверить значения квартиры, комнаты, подъезда и этажа и перенести их в адрес
     */
    private boolean checkAddresParameter()
    {
        // Length limits: flat at most 10 characters and room at most 5, both counted after
        // trimming. The first failing field shows a message and stops.
        String value = flat.getText().trim();
        if (value.length() > 10)
        {
            ClientUtils.showMessageDialog("Номер квартиры может содержать только 10 символов");
            return false;
        }
        attrAddress.setFlat(value);

        value = room.getText().trim();
        if (value.length() > 5)
        {
            ClientUtils.showMessageDialog("Номер комнаты может содержать только 5 символов");
            return false;
        }
        attrAddress.setRoom(value);

        String pd = pod.getText().trim();
        // Non-numeric text parses to -1 and is rejected, as is any negative number. Example: "abc"
        // gives -1 and is refused. An empty field is stored as -1, which doDialogPanel shows as
        // empty.
        if (!pd.isEmpty() && Utils.parseInt(pd, -1) < 0)
        {
            ClientUtils.showMessageDialog("\"Подъезд\" слишком большое число");
            return false;
        }
        attrAddress.setPod(Utils.parseInt(pd, -1));

        String fl = floor.getText();
        // The floor is not trimmed and must be an optional minus followed by digits. "-2" passes,
        // while " 3" fails because of the space. Empty becomes -100.
        if (!fl.isEmpty() && !fl.matches("^-?\\d+$"))
        {
            ClientUtils.showMessageDialog("Укажите \"Этаж\"");
            return false;
        }
        attrAddress.setFloor(Utils.parseInt(fl, -100));

        return true;
    }

    private void onFlatChanged()
    {
        String flt = flat.getText();
        // Only a non-blank flat triggers auto-fill. A result of -1 for the entrance or -100 for
        // the floor leaves that field's current text unchanged.
        if (Utils.notBlankString(flt))
        {
            if (entranceRange != null)
            {
                int val = AddressUtil.getEntrance(entranceRange, Utils.parseInt(flt));
                pod.setText(val == -1 ? pod.getText() : String.valueOf(val));
            }
            if (floorRange != null)
            {
                int val = AddressUtil.getFloor(floorRange, Utils.parseInt(flt));
                floor.setText(val == -100 ? floor.getText() : String.valueOf(val));
            }
        }
    }

    private FocusTraversalPolicy getFocus()
    {
        // Same order as the focus policy's list: stepping forward from the comment area wraps back
        // to the house button.
        Vector<Component> focusOrder = new Vector<>();
        focusOrder.add(houseButton);
        focusOrder.add(flat);
        focusOrder.add(room);
        focusOrder.add(pod);
        focusOrder.add(floor);
        focusOrder.add(addressComment);
        return new AddressEditorFocusTraversalPolicy(focusOrder);
    }

    private void setAdditionalInfo(Map<String, String> info)
    {
        // Replaces every row. The rows follow HashMap iteration order, so their sequence is not
        // fixed.
        additionalInfoTable.removeRows();
        for (String paramName : info.keySet())
        {
            addAdditionalParameter(paramName, info.get(paramName));
        }
    }

    private void addAdditionalParameter(String name, String value)
    {
        Vector<String> paramRow = new Vector<>();
        paramRow.add(name);
        paramRow.add(value);
        additionalInfoTable.addRow(paramRow);
    }

    /**
     * Установить данные на закладку Форматы адреса
     *
     * @param attrAddress
     */
    private void setAddressFormatTableData(EntityAttrAddress attrAddress)
            throws Exception
    {
        // Formats are fetched only for a positive house id, passing the entity type. Each
        // key/value pair becomes a row, and a row is checked when its key equals the address's
        // format key. Otherwise the empty list clears the table.
        List<AddressFormatRow> addressFormatData = new ArrayList<>();
        if (attrAddress.getHouseId() > 0)
        {
            (data.clientContext
                    .getWebService(AddressService.class, 0)).addressFormat(
                            attrAddress, data.entityType)
                    .forEach(i -> {
                        AddressFormatRow formatRow = new AddressFormatRow();
                        formatRow.setKey(i.getKey());
                        formatRow.setSelect(
                                i.getKey().equals(attrAddress.getFormatKey()));
                        formatRow.setAddress(i.getValue());

                        addressFormatData.add(formatRow);
                    });
        }

        addressFormatTableModel.setData(addressFormatData);
    }

    /**
     * Reads an XML response and applies it only when ClientUtils.checkStatus accepts it.
     */
    public void setDocument(Document doc)
            throws Exception
    {
        if (ClientUtils.checkStatus(doc))
        {
            Element address = XMLUtils.selectElement(doc, "data/address");

            // The free-text address attribute becomes the title when present. For a positive house
            // id it is then replaced by the directory title.
            String addressCustomValue = XMLUtils.getAttribute(address, "address", null);
            if (addressCustomValue != null && addressCustomFlag)
            {
                attrAddress.setTitle(addressCustomValue);
            }

            if (attrAddress.getHouseId() > 0)
            {
                // Example: city "A", street "B", house "12", frac "a" give the title "A, B, 12a".
                String houseAndFrac = XMLUtils.getAttribute(address, "house", "")
                        + XMLUtils.getAttribute(address, "frac", "");

                attrAddress.setTitle(XMLUtils.getAttribute(address, "city", "") + ", " +
                        XMLUtils.getAttribute(address, "street", "") + ", " + houseAndFrac);
            }

            // The path searches the whole document; with no selected element, the format key falls
            // back to "0".
            Element selectRadio = XMLUtils.selectElement(doc, "//selected");
            // определяем выбранный пользователем формат адреса
            attrAddress.setFormatKey(selectRadio != null ? selectRadio.getAttribute("selected_id") : "0");

            Map<String, String> additionalHouseInfo = new HashMap<>();
            additionalHouseInfo.put("индекс", XMLUtils.getAttribute(address, "index", ""));
            additionalHouseInfo.put("район", XMLUtils.getAttribute(address, "area", ""));
            additionalHouseInfo.put("квартал", XMLUtils.getAttribute(address, "quarter", ""));

            // May overwrite the three fixed entries when an extra param has the same title. It
            // also resets both range strings.
            addExtraParamsToMap(XMLUtils.selectElement(doc, "data/extraParams"), additionalHouseInfo);
            setAdditionalInfo(additionalHouseInfo);
            // A missing or unparseable create flag counts as false and disables the "+" button.
            Boolean b = Utils.parseBoolean(XMLUtils.selectText(doc, "data/address/create/@value"));
            canCreateHouse = b == null ? false : b;
            newHouseButton.setEnabled(canCreateHouse);
        }

    }

    protected void setSelectedHouse(int houseId)
    {
        // The lambda fetches the house data, stores the floor and entrance ranges, and rebuilds
        // the info table with four fixed rows (flat count, postal index, area, quarter) followed
        // by every house param. It also sets the house button to centered HTML text "city, street,
        // house".
        Async.ofWithTry(() -> {
            HouseData houseInfo = data.clientContext.getWebService(AddressService.class, 0)
                    .houseDataGet(houseId);

            floorRange = houseInfo.getFloorRange();
            entranceRange = houseInfo.getEntranceRange();

            // заносим данные по дом. в таблицу доп. информации
            additionalInfoTable.removeRows();
            additionalInfoTable.addRow(new Vector<String>(Arrays.asList("Квартир", String.valueOf(houseInfo.getFlatCount()))));
            additionalInfoTable.addRow(new Vector<String>(Arrays.asList("Индекс", houseInfo.getPostIndex())));
            additionalInfoTable.addRow(new Vector<String>(Arrays.asList("Район", houseInfo.getAreaTitle())));
            additionalInfoTable.addRow(new Vector<String>(Arrays.asList("Квартал", houseInfo.getQuarterTitle())));
            for (KeyValue keyValue : houseInfo.getParams())
            {
                additionalInfoTable.addRow(new Vector<String>(Arrays.asList(keyValue.getKey(), keyValue.getValue())));
            }

            houseButton.setText("<html><div style=\"text-align: center;\">" +
                    houseInfo.getCityTitle() + ", " + houseInfo.getStreetTitle() + ", " +
                    houseInfo.getHouse() + "</div></html>");
        });

        // The house id and the format-table reload do not use the house data fetched in the lambda
        // above. A null format key is replaced by "0" before the reload.
        attrAddress.setHouseId(houseId);
        tryCall(() -> {
            attrAddress.setFormatKey(attrAddress.getFormatKey() == null ? "0" : attrAddress.getFormatKey());
            setAddressFormatTableData(attrAddress);
        });
    }

    /**
     * Трансформируем Element строку адреса в Map<String, String> для вывода на таблицу доп. информации
     *
     * @param extraParams
     * @param map
     */
    private void addExtraParamsToMap(Element extraParams, Map<String, String> map)
    {
        // A null element leaves the map and both ranges untouched. Otherwise both ranges are reset
        // first, so a house without them turns auto-fill off.
        if (extraParams != null)
        {
            entranceRange = null;
            floorRange = null;
            for (Element item : XMLUtils.elements(extraParams.getChildNodes()))
            {

                String key = item.getAttribute("param_title");
                String value = item.getAttribute("param_value");
                String id = item.getAttribute("param_id");

                // Only entries with these two ids feed the ranges. Every entry, these included, is
                // also added to the map under its title, and a repeated title keeps the last
                // value.
                if (id.equals("floorRange"))
                {
                    floorRange = value;
                }
                else if (id.equals("entranceRange"))
                {
                    entranceRange = value;
                }
                map.put(key, value);
            }
        }
    }

    /**
     * One selectable address format. updateAddress reads the select field directly to find the
     * checked row.
     */
    public static class AddressFormatRow
    {
        private String key;
        private boolean select;
        private String address;

        public String getKey()
        {
            return key;
        }

        public boolean isSelect()
        {
            return select;
        }

        public String getAddress()
        {
            return address;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public void setSelect(boolean select)
        {
            this.select = select;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }
    }

    /**
     * Columns are bound by property names: select uses a radio renderer, then address left-aligned
     * and key centered.
     */
    class AddressFormatTableModel
            extends BGTableModel<AddressFormatRow>
    {
        public AddressFormatTableModel()
        {
            super(AddressFormatTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("X", 30, 30, 30, "select", true, new RadioTableCellRenderer(0));
            addColumn("Адрес", -1, -1, -1, "address", true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("ID", 50, 50, 50, "key", true,
                    HorizontalAlignmentTableCellRenderer.CENTER());
        }
    }

    /**
     * Two left-aligned columns bound to the record's title and value components.
     */
    class AddressCustomFieldTableModel
            extends BGTableModel<AddressCustomField>
    {
        public AddressCustomFieldTableModel()
        {
            super(AddressCustomFieldTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Параметр", 100, 200, 300, "title", true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 200, 300, -1, "value", true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * name is an internal identifier, title is shown in the table, and value is filled with null
     * when built in getCustomPanel.
     */
    public record AddressCustomField(String name, String title, String value)
    {
    }

    /**
     * Walks a fixed component list. The list is copied in the constructor, so later changes to the
     * caller's vector do not affect it.
     */
    class AddressEditorFocusTraversalPolicy
            extends FocusTraversalPolicy
    {
        Vector<Component> order = null;

        public AddressEditorFocusTraversalPolicy(Vector<Component> order)
        {
            this.order = new Vector<Component>(order.size());
            this.order.addAll(order);
        }

        public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
        {
            // Wraps forward. With 6 components, index 4 goes to 5 and index 5 goes to 0. A
            // component not in the list gives -1+1 = 0, the first one.
            int idx = (order.indexOf(aComponent) + 1) % order.size();
            return order.get(idx);
        }

        public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
        {
            // Wraps backward. Index 0 and a component not in the list, -1 or -2 after subtracting,
            // both go to the last entry.
            int idx = order.indexOf(aComponent) - 1;
            if (idx < 0)
            {
                idx = order.size() - 1;
            }
            return order.get(idx);
        }

        public Component getDefaultComponent(Container focusCycleRoot)
        {
            return order.get(0);
        }

        public Component getLastComponent(Container focusCycleRoot)
        {
            return order.lastElement();
        }

        public Component getFirstComponent(Container focusCycleRoot)
        {
            return order.get(0);
        }
    }

}
