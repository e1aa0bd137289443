/*
 * Edits a tariff-tree node that describes a range: an amount, a unit, a counting period, a
 * proportion mode, an optional tariff option and the source of the range ID, all kept as strings
 * in the node's data hash. The constructor fills the period and proportion combos, and init fills
 * the unit combo from the type's config mode and loads the tariff options and tariff variables.
 * loadData copies the hash into the widgets, serializeData copies the widgets back, and updateView
 * turns the result into the one-line tree label. setData and loadFromXML both run loadData and
 * then updateView, and the idMode and tariffVar fields carry the chosen ID source between these
 * steps.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.range;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanelEditor;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;

/**
 * Базовый класс для работы с нодами range*
 */
public class RangeTariffTreeNode extends DefaultTariffTreeNode {
    /**
     * One icon is shared by every node of this class; the constructor puts it on the label.
     */
    private static Icon icon = ClientUtils.getIcon("fugue/beaker");

    private JLabel _view = new JLabel();

    /**
     * Holds either "const" or "var", the action commands of the two ID radio buttons; loadData and
     * serializeData set it and updateView reads it.
     */
    private String idMode;
    /**
     * getTreeNodeIdPanel adds its radio buttons to this group; loadData, serializeData and editOk
     * find the chosen one through its action command.
     */
    private ButtonGroup idButtonGroup = new ButtonGroup();

    private Directory tariffOptionDir;
    private BGIntTextField amount = new BGIntTextField();
    private BGIntTextField labelField = new BGIntTextField();
    /**
     * Read-only display of the composite range ID that loadData computes.
     */
    private BGTextField treeNodeIdField = new BGTextField();
    /**
     * Unit combo, left empty until init adds the units allowed by the config mode.
     */
    private BGComboBox<ComboBoxItem> _type = new BGComboBox<>();
    private BGComboBox<ComboBoxItem> mode = new BGComboBox<>();
    private BGComboBox<ComboBoxItem> modeType = new BGComboBox<>();
    private BGUComboBox<TariffVar> tariffVars = new BGUComboBox<>();

    private BGUComboBox<IdTitle> tariffOptionCombo = new BGUComboBox<>();
    private JCheckBox tariffOptionDeactivate = new JCheckBox("деактивировать опцию при превышении");

    /**
     * The "mode" attribute of this node type's config element, or "0" when the config has no
     * element for the type.
     */
    String typeMode = null;

    public RangeTariffTreeNode() {
        _view.setIcon(icon);
        TryCall.call(() -> {
            treeNodeIdField.setEditable(false);
            treeNodeIdField.setHorizontalAlignment(JTextField.CENTER);

            // The tariff option combo and the deactivate checkbox are enabled only for periods 5
            // and 15, the two periods tied to a tariff option.
            mode.addActionListener(e -> {
                String id = ClientUtils.getIdFromComboBox(mode);
                if ("5".equals(id)
                        || "15".equals(id)
                ) {
                    tariffOptionCombo.setEnabled(true);
                    tariffOptionDeactivate.setEnabled(true);
                } else {
                    tariffOptionCombo.setEnabled(false);
                    tariffOptionDeactivate.setEnabled(false);
                }
            });

            // These ids are what serializeData stores under "mode"; 13, 14 and 15 are the "without
            // saving" versions of 3, 4 and 5.
            mode.addItem(new ComboBoxItem("1", "за учетный период"));
            mode.addItem(new ComboBoxItem("2", "за месяц"));
            mode.addItem(new ComboBoxItem("3", "за день"));
            mode.addItem(new ComboBoxItem("4", "за час"));
            mode.addItem(new ComboBoxItem("5", "за период тарифной опции"));
            mode.addItem(new ComboBoxItem("13", "за день (без сохранения)"));
            mode.addItem(new ComboBoxItem("14", "за час (без сохранения)"));
            mode.addItem(new ComboBoxItem("15", "за период тарифной опции (без сохранения)"));

            // Stored under "modeType"; updateView shows only ids 2 and 3 in the label.
            modeType.addItem(new ComboBoxItem("1", "безусловно"));
            modeType.addItem(new ComboBoxItem("2", "пропорционально периоду тарифа"));
            modeType.addItem(new ComboBoxItem("3", "пропорц. периоду тарифа (с учетом приостановленных статусов)"));
            modeType.addItem(new ComboBoxItem("5", "пропорционально количеству опций"));
        });
    }

    /**
     * Lays out amount, unit and period in one row, left to right, because each cell uses a
     * RELATIVE x position.
     */
    private JPanel getAmountTypeModePanel() {
        amount.setColumns(8);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(amount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));

        panel.add(_type, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
        panel.add(mode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        return panel;
    }

    /**
     * Builds the range ID chooser, with the constant option selected by default, so idButtonGroup
     * has a selection even before loadData runs.
     */
    private JPanel getTreeNodeIdPanel() {
        var idFromConst = new JRadioButton("из константы -> ");
        idFromConst.setActionCommand("const");
        idFromConst.setSelected(true);
        var idFromTariffVar = new JRadioButton("из переменной -> ");
        idFromTariffVar.setActionCommand("var");

        idButtonGroup.add(idFromConst);
        idButtonGroup.add(idFromTariffVar);

        // Gives the combo the vars list that init fills, so the panel shows variables only when it
        // is built after init.
        tariffVars.setData(vars);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(" ID диапазона "));

        panel.add(idFromConst, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(treeNodeIdField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        panel.add(idFromTariffVar, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        panel.add(tariffVars, new GridBagConstraints(1, 1, 1, 1, 0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

        return panel;
    }

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray) {
        super.init(id, mtree, type, tree, config, parent, childsArray);

        TryCall.call(() -> {
            // Starts at "0" so that, with no config element, neither check below removes anything
            // and all seven units appear.
            typeMode = "0";
            var ref = config.getTypeElement(getType());
            if (ref != null) {
                typeMode = ref.getAttribute("mode");
            }

            // Mode "1" leaves only the byte units (ids 0 to 3), mode "2" leaves only the time
            // units (ids 4 to 6), and any other value keeps both sets.
            if (!typeMode.equals("2")) {
                _type.addItem(new ComboBoxItem("0", "байт"));
                _type.addItem(new ComboBoxItem("1", "KB"));
                _type.addItem(new ComboBoxItem("2", "MB"));
                _type.addItem(new ComboBoxItem("3", "GB"));
            }

            if (!typeMode.equals("1")) {
                _type.addItem(new ComboBoxItem("4", "секунд"));
                _type.addItem(new ComboBoxItem("5", "минут"));
                _type.addItem(new ComboBoxItem("6", "часов"));
            }

            tariffOptionDir = getDirManager().getDirectory("tariff_option");
            // Copies the directory items into a new list so the no-selection entry can go at index
            // 0 without changing the directory's own list.
            List<IdTitle> tariffOptionList = new ArrayList<>(tariffOptionDir.getItems());
            tariffOptionList.add(0, IdTitle.NO_SELECT);
            tariffOptionCombo.setData(tariffOptionList);

            // The placeholder goes first, so loadData can fall back to vars.get(0) when no stored
            // variable id matches.
            vars.add(TariffVar.from(IdTitle.NO_SELECT));
            // Variables are fetched only when the tree sits inside a TariffPanelEditor. They are
            // requested for the editor's plan id and for 0, then kept only if they belong to this
            // node's module or to module 0.
            if(tree.getParent() instanceof TariffPanelEditor){
                var moduleId = getModuleId(parent);
                var tariffPanelEditor = ((TariffPanelEditor) tree.getParent());
                vars.addAll(tariffPanelEditor.getTariffService()
                        .tariffVars(getTariffVarType(),
                                Arrays.asList(tariffPanelEditor.getTariffPlanId(), 0)).stream()
                        .filter(a -> a.getModuleId()==moduleId||a.getModuleId()==0)
                        .toList());
            }
        });
    }

    /**
     * Subclasses override this to choose which kind of tariff variable is fetched; the base class
     * passes null.
     */
    protected TariffVarType getTariffVarType() {
        return null;
    }

    @Override
    protected JPanel getEditorPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getAmountTypeModePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
        panel.add(tariffOptionCombo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        panel.add(tariffOptionDeactivate, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));

        panel.add(modeType, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        panel.add(getTreeNodeIdPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new JLabel("Метка для отображения в ЛК:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
        panel.add(labelField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    @Override
    public Component getView() {
        return _view;
    }

    @Override
    protected void loadData() {
        Map<String, String> data = getDataInHash();
        String col = data.get("amount");
        // A missing amount leaves the field's current text unchanged.
        if (col != null) {
            amount.setText(col);
        }

        ClientUtils.setComboBoxSelection(_type, data.get("type"));
        ClientUtils.setComboBoxSelection(mode, data.get("mode"));
        ClientUtils.setComboBoxSelection(modeType, data.get("modeType"));
        tariffOptionCombo.setSelectedItem(Utils.parseInt(data.get("tariffOptionId")));
        // Any value that parses above zero checks the box.
        tariffOptionDeactivate.setSelected(Utils.parseInt(data.get("tariffOptionDeactivate")) > 0);

        // Packs the tree id into the high 32 bits and the node id into the low 32 bits. For
        // example, tree 3 and node 7 give 3 × 4294967296 + 7 = 12884901895. Masking getId keeps a
        // negative node id from sign-extending into the tree bits.
        long treeNodeId = (getId() & 0xFFFFFFFFL) | (((long) tree.getTreeId() << 32) & 0xFFFFFFFF00000000L);
        treeNodeIdField.setText(String.valueOf(treeNodeId));

        labelField.setText(Utils.maskNull(data.get("labelId")));

        this.idMode = data.getOrDefault("idMode", "const");
        // A missing tariffVarId becomes 0.
        int tariffVarId = Utils.parseInt(data.getOrDefault("tariffVarId", "0"),0);
        // Picks the variable whose id matches; otherwise it picks the first entry, which is the
        // placeholder after init. The result is null only when vars is empty.
        this.tariffVar = vars.isEmpty()?null:vars.stream().filter(a -> a.getId()==tariffVarId).findFirst().orElse(vars.get(0));
        // Selects the radio button whose action command equals idMode; a stored value other than
        // "const" or "var" matches neither button.
        idButtonGroup.getElements().asIterator().forEachRemaining(a -> {
           if(a.getActionCommand().equals(idMode)){
               a.setSelected(true);
           }
        });
        tariffVars.setSelectedItem(tariffVar);
    }

    @Override
    protected void serializeData() {
        // Builds a new map holding only the keys below; tariffOptionId is left out when the option
        // combo has no selection.
        Map<String, String> data = new HashMap<>();
        data.put("amount", amount.getText());
        data.put("type", ClientUtils.getIdFromComboBox(_type));
        data.put("mode", ClientUtils.getIdFromComboBox(mode));
        data.put("modeType", ClientUtils.getIdFromComboBox(modeType));
        IdTitle item = tariffOptionCombo.getSelectedItem();
        if (item != null) {
            data.put("tariffOptionId", String.valueOf(item.getId()));
        }
        data.put("tariffOptionDeactivate", tariffOptionDeactivate.isSelected() ? "1" : "0");
        data.put("labelId", labelField.getText());

        // Relies on the group having a selection, which getTreeNodeIdPanel makes sure of by
        // preselecting the constant option.
        this.idMode = idButtonGroup.getSelection().getActionCommand();
        data.put("idMode", idMode);
        this.tariffVar = tariffVars.getSelectedItem();
        data.put("tariffVarId", String.valueOf(tariffVar.getId()));
        setDataInHash(data);

        // Rebuilds the label so the tree shows the values just saved.
        updateView();
    }

    /**
     * Builds the label as amount, unit and period, then the proportion, option and ID parts when
     * they apply. For example, amount 100 in MB per month with ID source "const" gives "100 MB за
     * месяц [ID#12884901895]".
     */
    private void updateView() {
        StringBuffer sb = new StringBuffer();
        sb.append(amount.getText());
        sb.append(" ");
        ComboBoxItem typeItem = ((ComboBoxItem) _type.getSelectedItem());
        sb.append(typeItem.toString());
        sb.append(" ");
        ComboBoxItem modeItem = ((ComboBoxItem) mode.getSelectedItem());
        sb.append(modeItem.toString());

        ComboBoxItem modeTypeItem = ((ComboBoxItem) modeType.getSelectedItem());
        if ("2".equals(modeTypeItem.getObject()) || "3".equals(modeTypeItem.getObject())) {
            sb.append(" ").append(modeTypeItem.toString());
        }

        // Uses the same period ids, 5 and 15, that enable the option controls in the constructor's
        // listener.
        if ("5".equals(modeItem.getObject())
                || "15".equals(modeItem.getObject())
        ) {
            sb.append(" ");
            IdTitle itemIdTitle = tariffOptionCombo.getSelectedItem();
            sb.append(itemIdTitle.toString());
            if (tariffOptionDeactivate.isSelected()) {
                sb.append(" (деактивировать при превышении)");
            }
        }

        sb.append(" [ID#");
        // The constant ID is computed the same way as in loadData. In var mode the label shows the
        // variable's title and its value, or "???" when there is no variable.
        if("const".equals(idMode)) {
            long treeNodeId = (getId() & 0xFFFFFFFFL) | (((long) tree.getTreeId() << 32) & 0xFFFFFFFF00000000L);
            sb.append(treeNodeId);
        }else if("var".equals(idMode)){
            sb.append(tariffVar!=null?"<" + " " + tariffVar.getTitle()
                    +" ["+getTariffVarValue(tariffVar) +"] >":"???");
        }
        sb.append("]");

        _view.setText(sb.toString());
    }

    @Override
    public void setData(String data) {
        super.setData(data);

        loadData();
        updateView();
    }

    @Override
    public void serializeToXML(Element el) throws Exception {
        serializeHashToXML(el);
        serializeChildsToXML(el);
    }

    @Override
    public void loadFromXML(Element el) throws Exception {
        loadHashFromXML(el);
        loadChildsFromXML(el);

        loadData();
        updateView();
    }

    @Override
    protected void editOk() {
        if("var".equals(idButtonGroup.getSelection().getActionCommand())
            && tariffVars.getSelectedItem().getId()==0){
            ClientUtils.showErrorMessageDialog("Выберите тарифную переменную");
            return;
        }
        super.editOk();
    }
}
