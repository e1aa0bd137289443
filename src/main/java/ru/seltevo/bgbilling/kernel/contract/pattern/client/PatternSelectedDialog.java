/*
 * Shows a modal dialog where the user picks a contract pattern and then either creates a new
 * contract from it or wraps an existing contract; the resulting id is kept for the caller and read
 * back through getId. The constructor builds three regions: the pattern list, a tabbed settings
 * pane whose content depends on the mode, and a button row. It then loads the patterns through
 * setData. In new mode, listeners on the list and the checkboxes keep the title field and the list
 * of parameters to copy in step with the selected pattern, and setParams fetches those parameters
 * from the server. Both buttons go to one handler, which validates the input, may run a pattern
 * master dialog, and then calls the contract service or sends a wrap request.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelContractSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelDate;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;

/**
 * Диалог выбора шаблона договора для создания нового или обертки.
 */
public class PatternSelectedDialog
        extends BGDialog
{
    /**
     * Mode values checked by getParamPanel and by the ok handler. A mode matching neither constant
     * gets no dialog title and no mode-specific controls, and pressing ok then creates nothing.
     */
    public static final int MODE_NEW = 1;
    public static final int MODE_WRAP = 2;
    private int mode = MODE_NEW;
    /**
     * Id of the contract to wrap; only the wrap request reads it, so new mode can pass any value.
     */
    private int contractId = -1;
    // идентификатор созданного договора
    private int responseContractId = 0;
    /**
     * Shared by every listener and by the ok handler; its current selection is the single source
     * for pattern id, title pattern and parameter lookup.
     */
    private BGUList<ContractPatternInfo> patternList = new BGUList<>();
    private BGControlPanelDate controlPanelDate;
    private BGComboBox<ComboBoxItem> subModeCombo;
    private BGControlPanelContractSelect superContractSelect;
    /**
     * Holds the parameters offered for copying from the super contract; its ids go into
     * ContractCreateData as the copy list.
     */
    private BGControlPanelListSelect paramsList;
    private BGTextField contractTitle;
    private JCheckBox manually;
    /**
     * Created only in wrap mode inside getParamPanel, so it is null in new mode; only the wrap
     * branch of the handler reads it.
     */
    private JCheckBox subName;


    /**
     * The fields must be assigned before the layout is built, because getParamPanel branches on
     * mode and the listeners capture these components.
     */
    public PatternSelectedDialog(int mode, int contractId)
    {
        controlPanelDate = new BGControlPanelDate();
        subModeCombo = new BGComboBox<>();
        superContractSelect = new BGControlPanelContractSelect(false, true);
        paramsList = new BGControlPanelListSelect();
        contractTitle = new BGTextField();
        manually = new JCheckBox("Вручную");
        this.mode = mode;
        this.contractId = contractId;
        // The panel builders declare checked exceptions, so they run inside TryCall.call rather
        // than directly in the constructor.
        TryCall.call(() -> {
            setLayout(new BorderLayout());
            setModal(true);
            setResizable(true);
            add(getContractPatternListPanel(), BorderLayout.WEST);
            add(getParamPanel(), BorderLayout.EAST);
            add(getButtonPanel(), BorderLayout.SOUTH);
        });
        // Patterns are loaded only after the list and its selection listener exist, so restoring
        // the saved selection can refresh the dependent controls; pack follows so the size fits
        // the filled list.
        setData();
        pack();
        moveWindowToCenterScreen();
    }


    private JPanel getContractPatternListPanel()
            throws Exception
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Список шаблонов:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 20, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(patternList, 400, 450),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 15, 5, 15), 0, 0));
        return panel;
    }

    private JTabbedPane getParamPanel()
            throws Exception
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        controlPanelDate.setButtonNow(true);
        controlPanelDate.setButtonMove(true);
        JPanel datePanel = new JPanel(new GridBagLayout());
        datePanel.add(controlPanelDate,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        JPanel titlePanel = new JPanel(new GridBagLayout());
        // Only new mode gets an editable title pattern; in wrap mode titlePanel stays empty and
        // manually is never shown, so customTitle is always null there.
        if (mode == MODE_NEW) {
            setTitle("Выбор шаблона для нового договора");
            contractTitle.setEditable(false);
            contractTitle.setText("Выберите шаблон из списка");
            // Each toggle of the checkbox reloads the selected pattern's title pattern into the
            // field, so any text typed by hand is discarded whether the box is checked or
            // unchecked.
            manually.addActionListener(e -> {
                contractTitle.setEditable(manually.isSelected());
                getTitlePattern();
            });
            titlePanel.setBorder(new BGTitleBorder("Шаблон имени договора"));
            titlePanel.add(manually,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 3, 3, 2), 0, 0));
            titlePanel.add(contractTitle,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 3, 3, 3), 0, 0));
        } else if (mode == MODE_WRAP) {
            setTitle("Выбор шаблона для генерации имени");
        }
        JPanel paramPanel = new JPanel(new GridBagLayout());
        paramPanel.add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));
        paramPanel.setVisible(false);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(datePanel,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(titlePanel,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        if (mode == MODE_NEW) {
            JPanel selectSuperPanel = new JPanel(new GridBagLayout());
            // The border checkbox starts checked, but the whole block starts hidden; it is
            // revealed only through createAsSubContractChB.
            JCheckBox subContractChB = new JCheckBox("Субдоговор для", true);
            JCheckBox createAsSubContractChB = new JCheckBox("Создать договор как СУБДОГОВОР для ...", false);
            JCheckBox copyParamsChB = new JCheckBox("Копировать параметры супердоговора", false);
            selectSuperPanel.setVisible(false);
            selectSuperPanel.setBorder(new BGComponentBorder(subContractChB, selectSuperPanel,
                    BorderFactory.createTitledBorder("")));
            selectSuperPanel.add(subModeCombo,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            selectSuperPanel.add(superContractSelect,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            selectSuperPanel.add(copyParamsChB,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 3, 5, 5), 0, 0));
            // Item ids 0 and 1 become the contract sub mode passed to ContractCreateData through
            // getIdFromComboBox.
            subModeCombo.addItem(new ComboBoxItem(0, "зависимый баланс"));
            subModeCombo.addItem(new ComboBoxItem(1, "независимый баланс"));
            panel.add(selectSuperPanel,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
            panel.add(createAsSubContractChB,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            // Unchecking the border checkbox collapses the super-contract block and brings back
            // the expand checkbox. A checked copy checkbox is cleared, and the parameter list is
            // emptied with it.
            subContractChB.addActionListener(e -> {
                selectSuperPanel.setVisible(false);
                createAsSubContractChB.setVisible(true);
                createAsSubContractChB.setSelected(false);
                if (copyParamsChB.isSelected()) {
                    copyParamsChB.setSelected(false);
                    setParams(superContractSelect.getContracts(), false);
                }
            });
            // Expanding the block hides the expand checkbox and re-checks the border checkbox, so
            // the two checkboxes act as a show/hide pair with the listener above.
            createAsSubContractChB.addActionListener(e -> {
                selectSuperPanel.setVisible(true);
                createAsSubContractChB.setVisible(false);
                subContractChB.setSelected(true);
                subModeCombo.requestFocus();
            });
            // A super contract must be chosen first; otherwise the box is cleared and nothing is
            // fetched.
            copyParamsChB.addActionListener(e -> {
                String contracId = superContractSelect.getContracts();
                if (!Utils.notBlankString(contracId)) {
                    ClientUtils.showErrorMessageDialog("Необходимо вначале выбрать супер договор");
                    copyParamsChB.setSelected(false);
                    return;
                }
                // When no pattern is selected the error is shown but the box stays checked; the
                // parameters are then loaded by the list listener as soon as a pattern is chosen.
                if ((copyParamsChB.isSelected()) && (patternList.getSelectedValue() == null)) {
                    ClientUtils.showErrorMessageDialog("Выберите шаблон договора");
                    return;
                }
                paramsList.getList().setData(new ArrayList<>());
                setParams(contracId, copyParamsChB.isSelected());
            });
            // Every change of pattern refreshes the title field and reloads the parameters for the
            // current super contract, or just empties the list when copying is off.
            patternList.addListSelectionListener(e -> {
                this.getTitlePattern();
                this.setParams(superContractSelect.getContracts(), copyParamsChB.isSelected());
            });
        } else if (mode == MODE_WRAP) {
            // In wrap mode this checkbox takes the place of the whole super-contract block; its
            // state is sent as sub_name.
            subName = new JCheckBox("Использовать шаблон для субдоговоров", false);
            panel.add(subName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 7, 6, 6), 0, 0));
        }
        // The glue row takes all spare vertical weight, so the controls above stay packed at the
        // top of the fixed 400 x 450 panel.
        panel.add(Box.createGlue(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        BGSwingUtilites.setDimension(panel, 400, 450);
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 15));
        tabbedPane.add(panel, "Общие");
        tabbedPane.add(paramPanel, "Параметры договора");
        return tabbedPane;
    }


    private JPanel getButtonPanel()
    {
        // Both buttons call the same handler, which branches on the action command; the handler
        // checks for "ok" and "cancel", the ids given here.
        JButton createButton = new JButton(new BGUAction("ok", "Создать")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controlPanel_actionPerformed(e);
            }
        });
        JButton cancelButton = new JButton(new BGUAction("cancel", "Отмена")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controlPanel_actionPerformed(e);
            }
        });
        // панель для кнопок
        JPanel panel = new JPanel(new GridBagLayout());
        // The leading glue has horizontal weight 1.0 and the buttons 0.0, so the buttons are
        // pushed to the right edge.
        panel.add(Box.createGlue(),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(createButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(10, 10, 10, 0), 0, 0));
        panel.add(cancelButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(10, 10, 10, 15), 0, 0));
        return panel;
    }

    /**
     * Возвращает id созданого/обернутого договора.
     * @return id созданого или обернутого договора, если операция выполнялась неуспешно то возвращается "0".
     */
    public int getId()
    {
        // Stays 0 after cancel or a failed request; in wrap mode a reply whose contract element
        // has no id attribute yields -1.
        return responseContractId;
    }

    private void getTitlePattern()
    {
        ContractPatternInfo item = patternList.getSelectedValue();
        // With no selection the field is emptied rather than left with the previous pattern.
        contractTitle.setText(item != null ? item.getTitlePattern() : "");
    }


    /**
     * Fetches all patterns (the service is called with null) and then restores the pattern last
     * stored under the key class name plus ".pattern"; if no value is stored, nothing is selected.
     */
    public void setData()
    {
        TryCall.call(() -> {
            List<ContractPatternInfo> patterns = getContext()
                    .getWebService(ContractPatternService.class, 0).contractPatternlist(null);
            patternList.setData(patterns);
            String patternId = ClientSetup.getInstance().getUserConfig().get(getClass().getName() + ".pattern");
            if (patternId != null) {
                ClientUtils.setListSelection(patternList, Utils.parseInt(patternId), -1);
            }
        });
    }

    // Обработка событий
    private void controlPanel_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("ok".equals(actionCommand)) {
            // кнопка создать
            ContractPatternInfo selectedPattern = patternList.getSelectedValue();
            // Both checks return without closing, so the user can correct the input and press ok
            // again.
            if (selectedPattern == null) {
                ClientUtils.showErrorMessageDialog("Необходимо выбрать шаблон");
                return;
            }
            if (controlPanelDate.getDateCalendar() == null) {
                ClientUtils.showErrorMessageDialog("Необходимо указать дату");
                return;
            }
            // The super contract id and sub mode are read even when the super-contract block is
            // hidden, so they always take whatever the controls currently hold.
            ContractCreateData data = new ContractCreateData()
                    .setPatternId(selectedPattern.getId())
                    .setDateFrom(controlPanelDate.getDate())
                    .setContractSuperId(Utils.parseInt(superContractSelect.getContracts()))
                    .setContractSubMode(Utils.parseInt(ClientUtils.getIdFromComboBox(subModeCombo)))
                    .setCopyParameterIds(paramsList.getListIds())
                    .setCustomTitle(manually.isSelected() ? contractTitle.getText().trim() : null);
            // In master mode this dialog is hidden first; when the master returns a non-null
            // result, the dialog stays hidden and continues below into the normal create or wrap
            // path with the same data.
            if ("master".equals(selectedPattern.getPatternMode())) {
                // шаблон в режиме мастера: если мастер не вернул результат, берём id договора из него
                setVisible(false);
                PatternMasterDialog patternMasterDialog = new PatternMasterDialog(selectedPattern, data);
                patternMasterDialog.setVisible(true);
                String masterResult = patternMasterDialog.getResult();
                if (masterResult == null) {
                    responseContractId = patternMasterDialog.getResultContractId();
                    dispose();
                    return;
                }
            }
            // dispose sits inside the TryCall lambda after the service call, so if the call
            // throws, the dialog is not disposed and responseContractId keeps its previous value.
            if (mode == MODE_NEW) {
                TryCall.call(() -> {
                    responseContractId = getContext()
                            .getWebService(ContractService.class, 0).contractCreate(data);
                    dispose();
                });
            } else if (mode == MODE_WRAP) {
                // Wrap goes through the generic request transport rather than ContractService,
                // passing the pattern, the date as a string, the target contract and the sub_name
                // flag.
                Request request = new Request()
                        .setModule("contract")
                        .setAttribute("pattern_id", selectedPattern.getId())
                        .setAttribute("date", controlPanelDate.getDateString())
                        .setAction("WrapContract")
                        .setContractId(contractId)
                        .setAttribute("sub_name", subName.isSelected());
                Document doc = TransferManager.getDocument(request);
                if (ClientUtils.checkStatus(doc)) {
                    TryCall.call(() -> {
                        Element contract = XMLUtils.selectElement(doc, "//contract");
                        // The id attribute of the first contract element in the reply is parsed
                        // with -1 as the fallback for both a missing attribute and a bad number.
                        responseContractId = Utils.parseInt(XMLUtils.getAttribute(contract, "id", "-1"), -1);
                        dispose();
                    });
                }else {
                    // On a failed status the dialog stays open with id 0, so the caller sees no
                    // result unless a later attempt succeeds.
                    responseContractId = 0;
                }
                // Only the wrap branch stores the chosen pattern, and it does so whether or not
                // the request succeeded; setData reads this value on the next opening.
                ClientSetup.getInstance().getUserConfig()
                        .set(getClass().getName() + ".pattern", String.valueOf(selectedPattern.getId()));
                ClientSetup.getInstance().saveUserConfig();
            }
        } else if ("cancel".equals(actionCommand) || "close".equals(actionCommand)) {
            // закрываем диалог
            dispose();
        } else if ("help".equals(actionCommand)) {
            // показываем окно помощи
            openHelp(PatternSelectedDialog.class.getName());
        }
    }

    /**
     * Called with show false to reset the list; with show true it asks the server for the filled
     * parameters of contract contracId that apply to the selected pattern.
     */
    private void setParams(String contracId, boolean show)
    {
        // The list is cleared before any early return, so turning copying off or having no pattern
        // always leaves it empty.
        paramsList.getList().setData(new ArrayList<>());
        if (!show) {
            return;
        }
        IdTitle item = patternList.getSelectedValue();
        if (item != null) {
            Request request = new Request()
                    .setModule("contract")
                    .setAction("GetContractParameters")
                    .setAttribute("cid", contracId)
                    .setAttribute("filled", true)
                    .setAttribute("patternId", item.getId());
            Document doc = TransferManager.getDocument(request);
            if (ClientUtils.checkStatus(doc)) {
                // The list is rebuilt from the params node only when the status check passes;
                // otherwise it stays empty.
                TryCall.call(() -> ClientUtils.buildList(paramsList, XMLUtils.selectNode(doc, "//params")));
            }
        }
    }
}
