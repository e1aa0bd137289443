/*
 * Swing sub-panel that shows a contract's money movements for a chosen period: payments, charges,
 * paybacks, reserves, service accruals, a monthly balance and a detailed balance, each in its own
 * table card, with a subcontract card below where one exists. The mode buttons set the mode id.
 * refreshData then fetches rows for the period-panel range from the balance, payment, charge or
 * reserve web service, fills the models and shows a total. Month and period buttons rewrite that
 * range, and the period panel's date listener reloads the data. setMode with a parameters panel
 * must run before the user clicks a mode button.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import seltevo.billing.module.common.BGListToggleButton;
import seltevo.billing.module.common.print.HtmlPrinter;
import seltevo.billing.module.contract.BalanceTransferPanel;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;
import org.bushe.swing.event.EventBus;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelDateWithTime;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoDay;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGFileFilter;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGFloatTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.PaymentAndChargeEditor;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractSubPanel_Balance extends ContractSubPanel {

    /**
     * Card names inside mpButtonsPanel. They are also the values stored under KEY_MODE_SWITCH in
     * the user config, so renaming them changes how saved settings are read back.
     */
    private static final String MODE_SWITCH_MONTH = "month";
    private static final String MODE_SWITCH_PERIOD = "period";
    /**
     * User config keys. The first remembers whether the month card or the period card was chosen
     * last. The second remembers the action command of the last period button, such as "cM", which
     * calcPeriod replays when the panel is built or the mode changes.
     */
    private static final String KEY_MODE_SWITCH = "ru.seltevo.common.client.month.mode.switch";
    private static final String KEY_MODE_PERIOD = "ru.seltevo.common.client.month.mode.period";

    /**
     * Mode ids. Each id serves as the action command of a mode button, as the card name in
     * tableScroll and tableSubScroll, and, parsed with Integer.valueOf, as the report type sent to
     * the balance service. newItem, editItem and deleteItem test membership with "0157".indexOf,
     * which works only because every id is a single character. BUTTON_PAYBACK and
     * BUTTON_AVAILABLE_SUM have no card of their own.
     */
    private static final String BUTTON_PAYMENT = "0";
    private static final String BUTTON_CHARGE = "1";
    private static final String BUTTON_ACCOUNT = "2";
    private static final String BUTTON_BALANCE = "3";
    private static final String BUTTON_BALANCE_DETAIL = "4";
    private static final String BUTTON_RESERVE = "5";
    private static final String BUTTON_AVAILABLE_SUM = "6";
    private static final String BUTTON_PAYBACK = "7";

    /**
     * True until the first setData has registered the plugin popup items. setMode reads it to
     * choose between the full setData and a plain refreshData.
     */
    private boolean load = true;
    /**
     * Id of the active mode. It starts on the balance card, matching the selection jbInit gives
     * balanceButton.
     */
    private String button = BUTTON_BALANCE;
    /**
     * Set by setMode(String, ContractPanel_Parameters). It supplies the contract period for the
     * "c" period button and the contract titles in subcontract tables. The mode button listener
     * calls it without a null check, so it must be set before the first click.
     */
    private ContractPanel_Parameters paramsPanel;

    /**
     * Service ports, filled on demand by the get...Service methods at the end of the class and
     * then read from these fields.
     */
    private ChargeService chargeService = null;
    private ReserveService reserveService = null;
    private PaymentService paymentService = null;
    private BalanceService balanceService = null;

    /**
     * Each mode has a model and a table for the contract itself. The subcontract variants below
     * pass true, which adds a contract title column.
     */
    private AccountTableModel modelAccount = new AccountTableModel("Наработка", false);
    private BGUTable tableAccount = new BGUTable(modelAccount);
    private PaymentTableModel modelPayment = new PaymentTableModel("Приходы", false);
    private BGUTable tablePayment = new BGUTable(modelPayment);
    private ChargeTableModel modelCharge = new ChargeTableModel("Расходы", false);
    private BGUTable tableCharge = new BGUTable(modelCharge);
    private ReserveTableModel modelReserve = new ReserveTableModel("Резервы", false);
    private BGUTable tableReserve = new BGUTable(modelReserve);
    private BalanceTableModel modelBalance = new BalanceTableModel("Баланс");
    private BGUTable tableBalance = new BGUTable(modelBalance);
    private BalanceDetailTableModel modelBalanceDetail = new BalanceDetailTableModel("Детализированный баланс");
    private BGUTable tableBalanceDetail = new BGUTable(modelBalanceDetail);

    private BGTableModel<ContractAccount> modelSubAccount = new AccountTableModel("Наработки субдоговоров", true);
    private BGUTable tableSubAccount = new BGUTable(modelSubAccount);

    private PaymentTableModel modelSubPayment = new PaymentTableModel("Приходы субдоговоров", true);
    private BGUTable tableSubPayment = new BGUTable(modelSubPayment);

    private ChargeTableModel modelSubCharge = new ChargeTableModel("Расходы субдоговоров", true);
    private BGUTable tableSubCharge = new BGUTable(modelSubCharge);

    private ReserveTableModel modelSubReserve = new ReserveTableModel("Резервы субдоговоров", true);
    private BGUTable tableSubReserve = new BGUTable(modelSubReserve);

    /**
     * Holds the displayed date range. Its date1 and date2 property changes call refreshData, so
     * setPeriod reloads the active table.
     */
    private BGControlPanelPeriodNoDay periodPanel = new BGControlPanelPeriodNoDay();
    private BGButtonPanel panelPrintSaveMail = new BGButtonPanel(new BGButtonPanel.ButtonItem[]{BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M});

    /**
     * Switches between the month buttons (action command "M") and the period buttons ("D").
     * calcMonth reads the selected command through buttonGroup1.
     */
    private JToggleButton monthModeSwitch_m = new JToggleButton();
    private JToggleButton monthModeSwitch_p = new JToggleButton();

    /**
     * buttonGroup1 makes the two switches exclusive. buttonGroup2 joins the four mode buttons. It
     * must be declared before accountButton and paymentButton: their BalanceToggleButton
     * constructors add themselves to it, and field initializers run in the order written.
     */
    private ButtonGroup buttonGroup1 = new ButtonGroup();
    private ButtonGroup buttonGroup2 = new ButtonGroup();

    private JToggleButton accountButton = new BalanceToggleButton("Наработка", BUTTON_ACCOUNT);
    /**
     * List toggle buttons. chargeButton offers charge, payback and reserve, and balanceButton
     * offers balance and balance detail. Each joins buttonGroup2 in the constructor.
     */
    private BGListToggleButton chargeButton = new BGListToggleButton();
    private JToggleButton paymentButton = new BalanceToggleButton("Приход", BUTTON_PAYMENT);
    private BGListToggleButton balanceButton = new BGListToggleButton();

    private CardLayout tableCardLayout = new CardLayout();
    private CardLayout tableSubCardLayout = new CardLayout();
    /**
     * Table of the active mode, assigned by refreshData. editItem and deleteItem check its
     * selection. currentSubTable decides whether the subcontract area is shown at all.
     */
    private BGUTable currentTable;
    private JTable currentSubTable;
    /**
     * Card panels keyed by mode id. tableSubScroll has no balance or balance detail card, so in
     * those modes refreshData leaves currentSubTable null and hides the area.
     */
    private JPanel tableScroll = new JPanel(tableCardLayout);
    private JPanel tableSubScroll = new JPanel(tableSubCardLayout);
    private JTextField summaTF = new JTextField();
    private JPanel summaPanel = new JPanel();
    private JPanel mpButtonsPanel = new JPanel();
    private JPanel monthsPanel = new JPanel(new GridBagLayout());
    private CardLayout cardLayout = new CardLayout();
    /**
     * Filled by plugin controls during the first setData. A right click on the charge table shows
     * it only when it holds at least one item.
     */
    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Loaded by setData and used to turn type ids into titles and editable flags. They stay null
     * until setData has run, so the table models and the edit checks need setData first.
     */
    private Directory<ReserveType> reserveTypeDirectory;
    private Directory<PaymentType> paymentTypeDirectory;
    private Directory<ChargeType> chargeTypeDirectory;
    private Directory<Service> serviceDirectory;

    /**
     * Builds the layout through jbInit, then wires the four mode buttons to one shared listener.
     */
    public ContractSubPanel_Balance() {
        jbInit();

        // The order of steps matters. The saved period mode is reapplied first, so in period mode
        // a mode change also recomputes the range. The parameters panel then learns the new mode,
        // and setMode last stores the id and loads the rows.
        ActionListener buttonActionListener = e -> {
            applyPeriodModeFromConfig();
            paramsPanel.balanceModeChanged(e.getActionCommand());
            setMode(e.getActionCommand());
        };
        // The second argument of each item is the mode id that the button reports as its action
        // command when that item is chosen.
        chargeButton.addItem("Расход ", BUTTON_CHARGE);
        chargeButton.addItem("Возврат", BUTTON_PAYBACK);
        chargeButton.addItem("Резерв ", BUTTON_RESERVE);
        chargeButton.setButtonGroup(buttonGroup2);
        balanceButton.addItem("   Баланс    ", BUTTON_BALANCE);
        balanceButton.addItem("Баланс дет.", BUTTON_BALANCE_DETAIL);
        balanceButton.setButtonGroup(buttonGroup2);
        paymentButton.addActionListener(buttonActionListener);
        chargeButton.addActionListener(buttonActionListener);
        accountButton.addActionListener(buttonActionListener);
        balanceButton.addActionListener(buttonActionListener);
    }

    /**
     * Creates all widgets and listeners. It runs from the constructor before paramsPanel or any
     * directory exists, so a restored "c" period falls back to the current month there.
     */
    private void jbInit() {
        this.setLayout(new GridBagLayout());
        balanceButton.setSelected(BUTTON_BALANCE);
        periodPanel.setBorder(new BGTitleBorder(" Текущий период "));
        // Only the two date properties trigger a reload. Any other property change fired by the
        // period panel is ignored.
        periodPanel.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("date1") || evt.getPropertyName().equals("date2"))
                refreshData();
        });

        summaTF.setEditable(false);
        summaTF.setText("0.00");
        summaTF.setColumns(10);
        summaTF.setHorizontalAlignment(SwingConstants.CENTER);

        monthModeSwitch_m.setActionCommand("M");
        monthModeSwitch_m.setText("М");

        monthModeSwitch_p.setActionCommand("D");
        monthModeSwitch_p.setText("П");

        monthsPanel.setBorder(new BGTitleBorder(" Выбор периода "));
        monthsPanel.add(monthModeSwitch_p,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        monthsPanel.add(Box.createHorizontalStrut(8),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        monthsPanel.add(monthModeSwitch_m,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        monthsPanel.add(mpButtonsPanel,
                new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        mpButtonsPanel.setLayout(cardLayout);
        mpButtonsPanel.add(getMonthButtonsPanel(), MODE_SWITCH_MONTH);
        mpButtonsPanel.add(getPeriodButtonsPanel(), MODE_SWITCH_PERIOD);

        // Restores the last choice. In period mode the saved period button is replayed, defaulting
        // to the current month. In month mode no month is applied, and the period panel keeps its
        // own initial dates until a month is clicked.
        String monthModeSwitch = setup.getUserConfig().get(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);
        if (MODE_SWITCH_PERIOD.equals(monthModeSwitch)) {
            monthModeSwitch_p.setSelected(true);
            cardLayout.show(mpButtonsPanel, MODE_SWITCH_PERIOD);
            String actionCommand = setup.getUserConfig().get(KEY_MODE_PERIOD, "cM");
            calcPeriod(actionCommand);
        } else {
            monthModeSwitch_m.setSelected(true);
            cardLayout.show(mpButtonsPanel, MODE_SWITCH_MONTH);
        }

        // One row holds the print/save/email buttons and the four mode buttons, with equal
        // horizontal weights.
        JPanel panelButtons = new JPanel(new GridBagLayout());
        panelButtons.add(panelPrintSaveMail,
                new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        panelButtons.add(paymentButton,
                new GridBagConstraints(1, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        panelButtons.add(chargeButton,
                new GridBagConstraints(2, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        panelButtons.add(accountButton,
                new GridBagConstraints(3, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        panelButtons.add(balanceButton,
                new GridBagConstraints(4, 0, 1, 1, 0.25, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        summaPanel.setLayout(new GridBagLayout());
        summaPanel.add(new JLabel("Сумма: "),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaPanel.add(summaTF,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(periodPanel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        filterPanel.add(monthsPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));

        JButton startTransferButton = new JButton("Перенос средств");
        startTransferButton.addActionListener(e -> startTransfer());

        JPanel transferPanel = new JPanel(new GridBagLayout());
        transferPanel.add(startTransferButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        transferPanel.add(summaPanel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

        var mainPanel = new JPanel(new GridBagLayout());
        mainPanel.add(filterPanel,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panelButtons,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
        mainPanel.add(tableScroll,
                new GridBagConstraints(0, 2, 3, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(tableSubScroll,
                new GridBagConstraints(0, 3, 3, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(transferPanel,
                new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(mainPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Putting both switches in one group keeps exactly one selected after the startup
        // selection above, which calcMonth relies on when it reads the group's selection.
        buttonGroup1.add(monthModeSwitch_m);
        buttonGroup1.add(monthModeSwitch_p);

        // setSelected runs first so that calcMonth, which reads buttonGroup1's selection, sees
        // "M". The range is then reset to the current month, whose 1-based number comes from MONTH
        // plus one; for example, MONTH 2 gives "3", which is March.
        monthModeSwitch_m.addActionListener(e -> {
            monthModeSwitch_m.setSelected(true);
            ((BGTitleBorder) monthsPanel.getBorder()).setTitle(" Выбор периода (месяцы) ");
            cardLayout.show(mpButtonsPanel, MODE_SWITCH_MONTH);
            setup.getUserConfig().set(KEY_MODE_SWITCH, MODE_SWITCH_MONTH);
            setup.saveUserConfig();
            calcMonth(String.valueOf(new GregorianCalendar().get(Calendar.MONTH) + 1));
            refreshData();
        });

        // Switching back to period mode saves the choice and replays the saved period button,
        // defaulting to "cM", before reloading.
        monthModeSwitch_p.addActionListener(e -> {
            monthModeSwitch_p.setSelected(true);
            ((BGTitleBorder) monthsPanel.getBorder()).setTitle(" Выбор периода ");
            cardLayout.show(mpButtonsPanel, MODE_SWITCH_PERIOD);
            setup.getUserConfig().set(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);
            setup.saveUserConfig();
            calcPeriod(setup.getUserConfig().get(KEY_MODE_PERIOD, "cM"));
            refreshData();
        });

        panelPrintSaveMail.addActionListener(this::panelPrintSaveMailActionPerformed);

        // A right click, when plugin items exist, selects the clicked cell and updates every
        // plugin item with the selected charge before the menu appears. A double click opens the
        // editor instead.
        tableCharge.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3 && popupMenu.getComponentCount() > 0) {
                    int x = tableCharge.columnAtPoint(e.getPoint());
                    int y = tableCharge.rowAtPoint(e.getPoint());
                    // columnAtPoint and rowAtPoint return -1 outside the table's cells. In that
                    // case nothing is selected and no menu appears.
                    if (x != -1 && y != -1) {
                        tableCharge.setColumnSelectionInterval(x, x);
                        tableCharge.setRowSelectionInterval(y, y);
                        // plugin menu items may provide setTextToItem(int, ClientContext, BigDecimal)
                        for (Component comp : popupMenu.getComponents()) {
                            // Charges with a negative id are not passed to the items, which are
                            // then shown unchanged.
                            Charge charge = modelCharge.getSelectedRow();
                            if (charge != null && charge.getId() > -1) {
                                try {
                                    // getDeclaredMethod finds only methods declared by the item's
                                    // own class, not inherited ones. Items without the method
                                    // throw here, the exception is ignored, and the remaining
                                    // items are still processed.
                                    Method method = comp.getClass().getDeclaredMethod("setTextToItem", new Class[]{int.class, ClientContext.class, BigDecimal.class});
                                    method.invoke(comp, charge.getId(), getContext(), charge.getSum());
                                } catch (Exception ex) {
                                }
                            }
                        }
                        popupMenu.show(tableCharge, e.getX(), e.getY());
                    }
                } else if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
        // Shared by the payment and reserve tables. A double click edits the selected row through
        // editItem, which branches on the active mode.
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2)
                    editItem();
            }
        };

        // Popup item on the payment table. It shows the selected payment's module id, transaction
        // id and raw parameter text, and does nothing when no row is selected.
        var paymentParams = new JMenuItem("Параметры");
        paymentParams.addActionListener(e -> {
            var payment = modelPayment.getSelectedRow();
            if (payment != null)
                showPaymentParameters(payment);
        });

        tablePayment.addMouseListener(mouseListener);
        tablePayment.addPopupMenuIfNotExists(paymentParams);
        tableReserve.addMouseListener(mouseListener);

        // A double click on an accrual row opens the detail dialog for that row's service and
        // month.
        MouseListener accountMouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    var contractAccount = modelAccount.getSelectedRow();
                    if (contractAccount != null)
                        showAccountDetail(contractAccount);
                }
            }
        };
        tableAccount.addMouseListener(accountMouseListener);

        // The card names equal the mode ids, so refreshData can show a card by passing the id it
        // has mapped.
        tableScroll.add(new JScrollPane(tableCharge), BUTTON_CHARGE);
        tableScroll.add(new JScrollPane(tablePayment), BUTTON_PAYMENT);
        tableScroll.add(new JScrollPane(tableAccount), BUTTON_ACCOUNT);
        tableScroll.add(new JScrollPane(tableReserve), BUTTON_RESERVE);
        tableScroll.add(new JScrollPane(tableBalance), BUTTON_BALANCE);
        tableScroll.add(new JScrollPane(tableBalanceDetail), BUTTON_BALANCE_DETAIL);

        tableSubScroll.add(new JScrollPane(tableSubCharge), BUTTON_CHARGE);
        tableSubScroll.add(new JScrollPane(tableSubPayment), BUTTON_PAYMENT);
        tableSubScroll.add(new JScrollPane(tableSubAccount), BUTTON_ACCOUNT);
        tableSubScroll.add(new JScrollPane(tableSubReserve), BUTTON_RESERVE);
    }

    /**
     * Builds twelve month buttons, starting with next month and ending with the current month,
     * which is painted grey. For example, when the current month is April, month starts at 5. The
     * buttons then read 05 to 12, a spacer, then 01 to 04, with 04 grey.
     */
    private JPanel getMonthButtonsPanel() {
        ActionListener monthListener = e -> {
            calcMonth(e.getActionCommand());
            refreshData();
        };

        JPanel monthButtonsPanel = new JPanel(new GridBagLayout());
        JButton monthButton = null;
        int month = new GregorianCalendar().get(Calendar.MONTH) + 2;
        for (int i = 1; i < 13; i++) {
            // Wraps from December back to January. The strut marks the boundary between the two
            // years on the bar.
            if (month > 12) {
                month = 1;
                monthButtonsPanel.add(Box.createHorizontalStrut(8),
                        new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            // The label is zero-padded, but the action command is not, because calcMonth parses it
            // as a plain number.
            monthButton = new JButton(month < 10 ? "0" + month : ("" + month));
            monthButton.setMargin(new Insets(2, 2, 2, 2));
            monthButton.setActionCommand(String.valueOf(month));
            monthButton.addActionListener(monthListener);
            if (i == 12)
                monthButton.setBackground(Color.gray);
            monthButtonsPanel.add(monthButton,
                    new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            month++;
        }
        return monthButtonsPanel;
    }

    /**
     * Builds the seven period buttons. Each action command is one case of calcPeriod, and that
     * case is stored as the last period mode when clicked.
     */
    private JPanel getPeriodButtonsPanel() {
        ActionListener actionListener = e -> {
            calcPeriod(e.getActionCommand());
            refreshData();
        };

        var panel = new JPanel(new GridBagLayout());
        addPeriodButton(panel, "c", "Договор", "Период договора", actionListener);
        addPeriodButton(panel, "cM", "Месяц", "Текущий месяц", actionListener);
        addPeriodButton(panel, "cQ", "Квартал", "Текущий квартал", actionListener);
        addPeriodButton(panel, "cY", "Год", "Текущий год", actionListener);
        addPeriodButton(panel, "q", "3 Мес.", "Последние 3 месяца", actionListener);
        addPeriodButton(panel, "hY", "6 Мес.", "Последние 6 месяцев", actionListener);
        addPeriodButton(panel, "y", "12 Мес.", "Последние 12 месяцев", actionListener);

        return panel;
    }

    private void addPeriodButton(JPanel panel, String actionCommand, String text, String toolTipText, ActionListener actionListener) {
        var button = new BalancPeriodButton(actionCommand, text, toolTipText, actionListener);
        panel.add(button, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sets the period panel to a range that ends today, or at the contract end, and starts on the
     * first of a month chosen by the command. A recognised command is stored in the user config so
     * it can be replayed later.
     */
    private void calcPeriod(String actionCommand) {
        var nowDate = new GregorianCalendar();
        // startDate begins as the first of the current month, keeping the current time of day. The
        // "cM" case leaves it unchanged.
        var startDate = (Calendar) nowDate.clone();
        startDate.set(Calendar.DATE, 1);
        if (actionCommand != null) {
            switch (actionCommand) {
                // Contract period: it starts at the contract start, or ten years before today
                // (same day of month) when the start is open. It ends at the contract end when one
                // is set. Without paramsPanel this case gives the current month, yet is still
                // saved.
                case "c" -> {
                    if (paramsPanel != null) {
                        var period = paramsPanel.getContractPeriod();
                        if (period.getDateFrom() != null)
                            startDate.setTime(period.getDateFrom());
                        else {
                            var cal = Calendar.getInstance();
                            cal.add(Calendar.YEAR, -10);
                            startDate.setTime(cal.getTime());
                        }
                        if (period.getDateTo() != null)
                            nowDate.setTime(period.getDateTo());
                    }
                }
                case "cM" -> {
                }
                // Moves to the start of the calendar quarter. Calendar months count from zero, so
                // 0 to 2 give January, 3 to 5 April, 6 to 8 July and 9 to 11 October. For example,
                // August is month 7, which gives 1 July.
                case "cQ" -> {
                    int m = startDate.get(Calendar.MONTH);
                    if (m <= 2)
                        startDate.set(Calendar.MONTH, 0);
                    else if (m > 2 && m <= 5)
                        startDate.set(Calendar.MONTH, 3);
                    else if (m > 5 && m <= 8)
                        startDate.set(Calendar.MONTH, 6);
                    else if (m > 8 && m <= 11)
                        startDate.set(Calendar.MONTH, 9);
                }
                case "cY" -> startDate.set(Calendar.MONTH, 0);
                // Negative month values roll into the previous year because the calendar is
                // lenient. For example, in February (month 1), "q" sets month -2, which becomes
                // November of the previous year. The range then runs from 1 November to today.
                case "q" -> startDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH) - 3);
                case "hY" -> startDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH) - 6);
                // Twelve months back lands on the first of the same month last year. "hY" works
                // the same way with six months.
                case "y" -> startDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH) - 12);
                // An unknown command is not saved and leaves the current month range.
                default -> actionCommand = null;
            }
            if (actionCommand != null) {
                setup.getUserConfig().set(KEY_MODE_PERIOD, actionCommand);
                setup.saveUserConfig();
            }
        }
        // If the start lies after the end, as can happen in the contract case when the contract
        // end precedes its start, the start is moved back one year.
        if (startDate.after(nowDate))
            startDate.add(Calendar.YEAR, -1);

        setPeriod(startDate, nowDate);
    }

    /**
     * Prints, saves or emails a report for the active mode. The mode id, parsed as an integer,
     * tells the service which report to build. The report period runs from the panel start to one
     * month after the panel end minus one day; for example, an end of 1 March gives 31 March.
     */
    private void panelPrintSaveMailActionPerformed(ActionEvent e) {
        var actionCommand = e.getActionCommand();
        var period = new Period(TimeUtils.convertDateToLocalDate(periodPanel.getDateFrom()), TimeUtils.convertDateToLocalDate(periodPanel.getDateTo()).plusMonths(1).minusDays(1));
        var typeButton = Integer.valueOf(button);
        if ("print".equals(actionCommand)) {
            // The service fills the holder with the report. The HTML is read as UTF-8 and passed
            // to HtmlPrinter together with the two size values.
            var dataSource = new Holder<DataHandler>();
            tryCall(() -> {
                getBalanceService().getDataSource("html", typeButton, getContractId(), period, dataSource);
                try (var is = dataSource.value.getInputStream()) {
                    new HtmlPrinter(IOUtils.toString(is, "UTF-8"), 800, 300);
                }
            });
        } else if ("email".equals(actionCommand)) {
            tryCall(() -> {
                // The dialog proposes the address stored for this module. Cancelling returns null
                // and sends nothing. Otherwise the address is stored for the next prompt, and the
                // service's reply text is shown as a message.
                var email = getUserEmail(module);
                email = (String) JOptionPane.showInputDialog(JOptionPane.getRootFrame(), "Введите EMail", "Отправка отчета", JOptionPane.QUESTION_MESSAGE, UIManager.getIcon("OptionPane.questionIcon"), null, email);
                if (email != null) {
                    saveUserEmail(module, email.trim());
                    var result = getBalanceService().sendEmail(email, "html", typeButton, getContractId(), period);
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), result, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        } else if ("save".equals(actionCommand)) {
            // The all-files filter is disabled, so the user must choose CSV or HTML. The chosen
            // filter decides the format, and the format name is appended to the chosen path as the
            // extension. An existing file at that path is replaced.
            var fileChooser = new BGFileChooser(this);
            fileChooser.setAcceptAllFileFilterUsed(false);
            var htmlFilter = new BGFileFilter("html|htm", "HTML File");
            var csvFilter = new BGFileFilter("csv", "CSV File (utf-8)");
            fileChooser.addChoosableFileFilter(csvFilter);
            fileChooser.addChoosableFileFilter(htmlFilter);
            if (fileChooser.showSaveDialog(JOptionPane.getRootFrame()) == BGFileChooser.APPROVE_OPTION) {
                tryCall(() -> {
                    var selectedFilter = fileChooser.getFileFilter();
                    var dataSource = new Holder<DataHandler>();
                    var type = "html";
                    if (selectedFilter == csvFilter)
                        type = "csv";
                    getBalanceService().getDataSource(type, typeButton, getContractId(), period, dataSource);
                    var fileName = fileChooser.getSelectedFile().getAbsolutePath() + "." + type;
                    Files.copy(dataSource.value.getInputStream(), Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
                });
                ClientUtils.showMessageDialog("Отчет сохранен");
            }
        }
    }

    /**
     * Passes clones, so the panel never holds the caller's calendar objects. The date change fires
     * the period panel listener, which reloads the active table.
     */
    public void setPeriod(Calendar date1, Calendar date2) {
        periodPanel.setDateCalendar1((Calendar) date1.clone());
        periodPanel.setDateCalendar2((Calendar) date2.clone());
    }

    /**
     * Opens the funds transfer dialog for this contract only if isDoTransfer is true after
     * setData. The data is reloaded in both cases, since a transfer changes balances.
     */
    private void startTransfer() {
        var transfer = new BalanceTransferPanel(-1, getContractId());
        transfer.setTitle("Перенос свободных средств");
        transfer.setData();
        if (transfer.isDoTransfer())
            transfer.setVisible(true);
        refreshData();
    }


    /**
     * Shows a dialog with one service's accruals for the month of the clicked row, split by the
     * contract tariffs active in that month. Choosing tariffs in the upper table filters the
     * detail rows below.
     */
    private void showAccountDetail(ContractAccount contractAccount) {

        tryCall(() -> {
            var service = serviceDirectory.getDirectoryItem(contractAccount.getServiceId());
            String serviceTitle = service == null ? "<Тип неизвестен>" : service.getTitle();
            var localDate = TimeUtils.convertDateToLocalDate(contractAccount.getDate());
            // The period covers the whole month of the row's date; for example, 17 February gives
            // 1 February to 28 February in a non-leap year.
            var period = new Period(localDate.withDayOfMonth(1), localDate.withDayOfMonth(localDate.lengthOfMonth()));

            var searchResult = getBalanceService().contractAccountDetailList(getContractId(), contractAccount.getServiceId(), period);
            // Keeps only contract tariffs whose period overlaps the month. Each tariff's period is
            // clipped to the month by trunkPeriod before it is shown.
            List<TariffAccountDetail> tariffAccountDetails =
                    getContext().getWebService(ContractTariffService.class)
                            .contractTariffList(getContractId(), false, -1, -1)
                            .stream()
                            .filter(contractTariff -> TimeUtils.checkPeriodIntervalsIntersection(contractTariff.getPeriod(), period))
                            .map(contractTariff -> new TariffAccountDetail()
                                    .setTariffPlanId(contractTariff.getTariffPlanId())
                                    .setContractTariffPlanId(contractTariff.getId())
                                    .setComment(contractTariff.getComment())
                                    .setPeriod(trunkPeriod(contractTariff.getPeriod(), period)))
                            .toList();

            // Titles for all tariffs are fetched in one call. A tariff missing from the reply is
            // shown as "???" followed by its id.
            List<Integer> tariffIds = tariffAccountDetails.stream().map(detail -> detail.getTariffPlanId()).toList();
            List<IdTitle> tariffTitles = getContext().getWebService(TariffService.class).tariffPlanTitlesByIds(tariffIds);
            tariffAccountDetails.forEach(detail -> {
                String tariffTitle = tariffTitles.stream().filter(idTitle -> idTitle.getId() == detail.getTariffPlanId()).findFirst().map(idTitle -> idTitle.getTitle()).orElse("??? [#" + detail.getTariffPlanId() + "]");
                detail.setTariffTitle(tariffTitle);
                // A tariff's sum totals the detail rows that carry its contract tariff id. Detail
                // rows whose id matches no listed tariff count toward no tariff and not toward the
                // overall total.
                BigDecimal contractSum = searchResult.getList().stream().filter(accountDetail -> accountDetail.getContractTariffId() == detail.getContractTariffPlanId()).map(accountDetail -> accountDetail.getSum()).reduce(BigDecimal.ZERO, BigDecimal::add);
                detail.setSum(contractSum);
            });

            // The overall total is the sum of the per-tariff sums, so it equals the detail rows
            // matched to the listed tariffs.
            BigDecimal sum = tariffAccountDetails.stream().map(detail -> detail.getSum()).reduce(BigDecimal.ZERO, BigDecimal::add);
            var accountDetailTableModel = new AccountDetailTableModel();
            var tableDetail = new BGUTable(accountDetailTableModel, getContext());
            var tariffAccountDetailTableModel = new TariffAccountDetailTableModel();
            var tableTariff = new BGUTable(tariffAccountDetailTableModel, getContext());
            // selecting tariffs shows only the account details of those tariffs
            tableTariff.getSelectionModel().addListSelectionListener(e -> {
                List<ContractAccountDetail> data = new ArrayList<>();
                // While the selection is still changing, the detail table is emptied. The final
                // event fills it with the rows of every selected tariff, and an empty selection
                // leaves it empty.
                if (!e.getValueIsAdjusting()) {
                    List<Integer> selectedIds = tariffAccountDetailTableModel.getSelectedRows().stream().map(detail -> detail.getContractTariffPlanId()).toList();
                    data.addAll(searchResult.getList().stream().filter(accountDetail -> selectedIds.contains(accountDetail.getContractTariffId())).toList());
                }
                accountDetailTableModel.setData(data);
            });
            // Set after the listener is attached, so any selection caused by loading the rows also
            // updates the detail table.
            tariffAccountDetailTableModel.setData(tariffAccountDetails);

            // "LLLL" gives the standalone month name. The formatted text is upper-cased for the
            // period field.
            SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL YYYY");
            String periodStr = dateFormat.format(TimeUtils.convertLocalDateToDate(localDate)).toUpperCase();

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(getDetailServicePanel(serviceTitle, periodStr)
                    , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Тариф(ы): ")
                    , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 2, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(tableTariff, 1200, 90)
                    , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getDetailSumPanel(sum)
                    , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(tableDetail, 1200, 300)
                    , new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Relabels the OK button only for this dialog. Putting null afterwards clears the
            // override so other option panes get their default label again.
            UIManager.put("OptionPane.okButtonText", "Закрыть");
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), panel, "Детализация по услуге", JOptionPane.PLAIN_MESSAGE);
            UIManager.put("OptionPane.okButtonText", null);
        });
    }

    /**
     * Clips period to limit in place and returns the same object, so the tariff period passed in
     * is modified. A null bound counts as open and takes the limit's bound. For example, a tariff
     * from 15 January with no end, limited to February, becomes 1 February to the end of February.
     */
    private Period trunkPeriod(Period period, Period limit) {
        if (period.getDateFrom() == null || period.getDateFrom().before(limit.getDateFrom()))
            period.setDateFrom(limit.getDateFrom());
        if (period.getDateTo() == null || period.getDateTo().after(limit.getDateTo()))
            period.setDateTo(limit.getDateTo());
        return period;
    }

    /**
     * Header row of the tariff area: a label on the left and the overall total on the right.
     */
    private JPanel getDetailSumPanel(BigDecimal sum) {
        var panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Детализация по тарифу: "),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 2, 0), 0, 0));
        panel.add(getDetailAllSumPanel(sum),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 0, 10, 0), 0, 0));

        return panel;
    }

    /**
     * Read-only field showing the total with two decimals. Its background is set to the normal
     * text field color so it does not look disabled.
     */
    private JPanel getDetailAllSumPanel(BigDecimal sum) {
        var sumField = new JTextField(Utils.formatBigDecimal(sum, 2));
        sumField.setColumns(15);
        sumField.setEditable(false);
        sumField.setHorizontalAlignment(SwingConstants.CENTER);
        sumField.setBackground(UIManager.getColor("TextField.background"));
        var panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Сумма итого: "),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(sumField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        return panel;
    }

    /**
     * Read-only fields for the service title and the month text, placed side by side.
     */
    private JPanel getDetailServicePanel(String serviceTitle, String period) {
        var serviceTitleField = new JTextField(serviceTitle);
        serviceTitleField.setEditable(false);
        serviceTitleField.setHorizontalAlignment(SwingConstants.CENTER);
        serviceTitleField.setBackground(UIManager.getColor("TextField.background"));

        var periodField = new JTextField(period);
        periodField.setColumns(15);
        periodField.setEditable(false);
        periodField.setHorizontalAlignment(SwingConstants.CENTER);
        periodField.setBackground(UIManager.getColor("TextField.background"));

        var panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Услуга: "),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(serviceTitleField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new JLabel("Период: "),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));
        panel.add(periodField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Opens an editor for a new item of the active mode, then reloads. Other modes do nothing.
     */
    @Override
    public void newItem() {
        // Only payment, charge, reserve and payback ("0", "1", "5", "7") create items. Reserves
        // use the local ReserveEditorDialog, and the rest use PaymentAndChargeEditor.
        if (button != null && "0157".indexOf(button) >= 0) {
            if (BUTTON_RESERVE.equals(button))
                new ReserveEditorDialog("Новый резерв", null).open();
            else {
                PaymentAndChargeEditor editor = null;
                switch (button) {
                    // Each editor gets its plugin extension point and a mode number: 0 for
                    // payments, 1 for charges and 2 for paybacks. The id -1 marks a new item, as
                    // opposed to editItem, which passes a real id.
                    case BUTTON_PAYMENT:
                        editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.PaymentEditor");
                        editor.setTitle("Редактор приходов");
                        editor.setMode(0);
                        break;
                    case BUTTON_CHARGE:
                        editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.ChargeEditor");
                        editor.setTitle("Редактор расходов");
                        editor.setMode(1);
                        break;
                    case BUTTON_PAYBACK:
                        editor = new PaymentAndChargeEditor(-1, getContractId(), "seltevo.billing.module.contract.PaybackEditor");
                        editor.setTitle("Редактор возвратов");
                        editor.setMode(2);
                        break;
                }
                editor.setData();
                editor.setVisible(true);
            }
            // Reloading after the editor makes a new item appear in the table and in the total.
            refreshData();
        }
    }

    @Override
    public void editItem() {
        tryCall(() -> {
            if (button != null && "0157".indexOf(button) >= 0 && currentTable != null) {
                if (currentTable.getSelectedRow() == -1) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
                    return;
                }
                int id = -1;
                int mode = 1;
                var edit = false;
                var titleEditor = "Редактор расходов";
                var pluginExtensionPoint = (String) null;
                switch (button) {
                    case BUTTON_PAYMENT:
                        id = modelPayment.getSelectedRow().getId();
                        // A type missing from the directory counts as not editable, so the error
                        // message is shown.
                        edit = paymentTypeDirectory.getDirectoryItem(modelPayment.getSelectedRow().getTypeId()) != null ?
                                paymentTypeDirectory.getDirectoryItem(modelPayment.getSelectedRow().getTypeId()).getEditable() : false;
                        titleEditor = "Редактор приходов";
                        pluginExtensionPoint = "seltevo.billing.module.contract.PaymentEditor";
                        mode = 0;
                        break;
                    case BUTTON_RESERVE:
                        new ReserveEditorDialog("Редактор резерва", modelReserve.getSelectedRow()).open();
                        return;
                    // There is no break: the payback case only sets its title and mode, then falls
                    // into the charge case. That case reads the id and editable flag from the
                    // charge model, because paybacks are listed in the charge table.
                    case BUTTON_PAYBACK:
                        titleEditor = "Редактор возвратов";
                        pluginExtensionPoint = "seltevo.billing.module.contract.PaybackEditor";
                        mode = 2;
                    case BUTTON_CHARGE:
                        id = modelCharge.getSelectedRow().getId();
                        pluginExtensionPoint = "seltevo.billing.module.contract.ChargeEditor";
                        edit = chargeTypeDirectory.getDirectoryItem(modelCharge.getSelectedRow().getTypeId()) != null ?
                                chargeTypeDirectory.getDirectoryItem(modelCharge.getSelectedRow().getTypeId()).getEditable() : false;
                }
                // Both conditions must hold. For example, a charge whose type was deleted from the
                // directory gives edit false, and the user sees the refusal message.
                if (edit && id != -1) {
                    var editor = new PaymentAndChargeEditor(id, getContractId(), pluginExtensionPoint);
                    editor.setTitle(titleEditor);
                    editor.setMode(mode);
                    editor.setData();
                    editor.setVisible(true);
                    refreshData();
                } else
                    ClientUtils.showErrorMessageDialog("Редактирование невозможно");
            }
        });
    }

    @Override
    public void deleteItem() {
        // Deletion applies to payment, charge and payback rows. Reserves are refused with a
        // message because they can only be closed, which the reserve editor offers.
        if (button != null && "0157".indexOf(button) >= 0) {
            if (currentTable != null) {
                if (currentTable.getSelectedRow() == -1) {
                    ClientUtils.showErrorMessageDialog("Удаляемое значение не выбрано!");
                    return;
                }
                if (button.equals(BUTTON_RESERVE)) {
                    ClientUtils.showErrorMessageDialog("Удаление резервов невозможно, возможно только закрытие. Закрыть можно в редакторе резервов.");
                    return;
                }
                tryCall(() -> {
                    int id = -1;
                    var edit = false;
                    // The user confirms before the editable checks run, so a confirmed delete can
                    // still end in the refusal message.
                    if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить этот приход/расход?", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        if (BUTTON_PAYMENT.equals(button)) {
                            id = modelPayment.getSelectedRow().getId();
                            edit = paymentTypeDirectory.getDirectoryItem(modelPayment.getSelectedRow().getTypeId()) != null ?
                                    paymentTypeDirectory.getDirectoryItem(modelPayment.getSelectedRow().getTypeId()).getEditable() : false;
                        } else if (BUTTON_CHARGE.equals(button) || BUTTON_PAYBACK.equals(button)) {
                            // A missing selection gives id -1, which the check below refuses.
                            id = modelCharge.getSelectedRow() != null ? modelCharge.getSelectedRow().getId() : -1;
                            edit = chargeTypeDirectory.getDirectoryItem(modelCharge.getSelectedRow().getTypeId()) != null ?
                                    chargeTypeDirectory.getDirectoryItem(modelCharge.getSelectedRow().getTypeId()).getEditable() : false;
                            // Only charges, not paybacks, consult the plugin items. Because
                            // getDeclaredMethod sees only the item's own class, any popup item
                            // that does not declare eventDeleteCharge also sets edit to false and
                            // blocks the deletion.
                            if (id > 0 && edit && BUTTON_CHARGE.equals(button)) {
                                // plugin menu items are notified of the deletion; any failure forbids it
                                for (var component : popupMenu.getComponents()) {
                                    try {
                                        var method = component.getClass().getDeclaredMethod("eventDeleteCharge", new Class[]{int.class, ClientContext.class});
                                        method.invoke(component, id, getContext());
                                    } catch (Exception ex) {
                                        edit = false;
                                    }
                                }
                            }
                        }
                        // Ids below 1 are refused as well as non-editable types. Nothing is sent
                        // to the service in that case.
                        if (!edit || id < 1) {
                            ClientUtils.showErrorMessageDialog("Удаление невозможно");
                            return;
                        }
                        if (BUTTON_PAYMENT.equals(button))
                            getPaymentService().paymentDelete(getContractId(), id);
                        else if (BUTTON_CHARGE.equals(button) || BUTTON_PAYBACK.equals(button))
                            getChargeService().chargeDelete(getContractId(), id);

                        // Tells other listeners on the event bus that this contract's data
                        // changed, so views such as the contract tree can update.
                        EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
                    }
                });
                // Reloads after the confirmation dialog whether the row was deleted, refused or
                // kept.
                refreshData();
            }
        }
    }

    /**
     * Widens the panel range to whole months. The start moves to day 1 with its time fields
     * cleared by the helper. The end is moved by the two TimeUtils helpers and then stepped back
     * one millisecond. A null date stays null and becomes an open bound.
     */
    private Period getPeriod() {
        var from = TimeUtils.convertDateToCalendar(periodPanel.getDateFrom());
        var to = TimeUtils.convertDateToCalendar(periodPanel.getDateTo());
        if (from != null) {
            from.set(Calendar.DATE, 1);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(from);
        }
        if (to != null) {
            TimeUtils.moveToEndOfMonth(to);
            TimeUtils.moveToStartNextDay(to);
            to.add(Calendar.MILLISECOND, -1);
        }
        return new Period(from == null ? null : from.getTime(), to == null ? null : to.getTime());
    }


    /**
     * Loads the rows of the active mode for the panel's range, shows the matching card and writes
     * the total into summaTF.
     */
    private void refreshData() {
        var period = getPeriod();
        var sum = BigDecimal.ZERO;
        // paybacks are shown in the charge table, the available sum in the balance detail table
        var buttonMode = button;
        // Paybacks and the available sum have no card of their own. The mapped id picks the card
        // and the switch case, while button still tells which variant to load.
        if (BUTTON_PAYBACK.equals(button))
            buttonMode = BUTTON_CHARGE;
        else if (BUTTON_AVAILABLE_SUM.equals(button))
            buttonMode = BUTTON_BALANCE_DETAIL;
        try {
            // Reset first, so modes without a subcontract table leave currentSubTable null and the
            // subcontract area is hidden below.
            currentTable = null;
            currentSubTable = null;
            switch (buttonMode) {
                case BUTTON_PAYMENT -> {
                    currentTable = tablePayment;
                    currentSubTable = tableSubPayment;
                    // The call with argument 1 fills the main table, and the call with 3 fills the
                    // subcontract table. The total adds both results' sums.
                    var searchResult = getPaymentService().paymentList(getContractId(), period, 1);
                    modelPayment.setData(searchResult.getList());
                    var subSearchResult = getPaymentService().paymentList(getContractId(), period, 3);
                    modelSubPayment.setData(subSearchResult.getList());
                    sum = sum.add(searchResult.getSum()).add(subSearchResult.getSum());
                }
                case BUTTON_CHARGE -> {
                    currentTable = tableCharge;
                    currentSubTable = tableSubCharge;
                    SearchResult<Charge> chargeList, subChargeList;
                    // Paybacks reuse the charge tables and card, but their rows come from
                    // paybackList instead of chargeList.
                    if (BUTTON_PAYBACK.equals(button)) {
                        chargeList = getChargeService().paybackList(getContractId(), 0, period, 1);
                        subChargeList = getChargeService().paybackList(getContractId(), 0, period, 3);
                    } else {
                        chargeList = getChargeService().chargeList(getContractId(), 0, period, 1);
                        subChargeList = getChargeService().chargeList(getContractId(), 0, period, 3);
                    }
                    modelCharge.setData(chargeList.getList());
                    modelSubCharge.setData(subChargeList.getList());
                    sum = sum.add(chargeList.getSum()).add(subChargeList.getSum());
                }
                case BUTTON_BALANCE -> {
                    currentTable = tableBalance;
                    modelBalance.setData(getBalanceService().contractBalanceList(getContractId(), period));
                    // The balance total is the outgoing balance of the last row; an empty list
                    // gives zero.
                    sum = modelBalance.getRowCount() > 0 ? modelBalance.getRows().get(modelBalance.getRowCount() - 1).toBalance() : BigDecimal.ZERO;
                }
                case BUTTON_RESERVE -> {
                    currentTable = tableReserve;
                    currentSubTable = tableSubReserve;
                    // Reserves produce no total. sum stays zero, and setMode hides the sum panel
                    // in this mode.
                    modelReserve.setData(getReserveService().reserveList(getContractId(), period, 1));
                    modelSubReserve.setData(getReserveService().reserveList(getContractId(), period, 3));
                }
                case BUTTON_BALANCE_DETAIL -> {
                    currentTable = tableBalanceDetail;
                    // The flag is true only in the available-sum mode. The total is the last row's
                    // balance after the change, or zero for no rows.
                    modelBalanceDetail.setData(getBalanceService().balanceDetailList(getContractId(), period, BUTTON_AVAILABLE_SUM.equals(button)));
                    sum = modelBalanceDetail.getRowCount() > 0 ? modelBalanceDetail.getRows().get(modelBalanceDetail.getRowCount() - 1).getSumAfterChange() : BigDecimal.ZERO;
                }
                case BUTTON_ACCOUNT -> {
                    currentTable = tableAccount;
                    currentSubTable = tableSubAccount;
                    var searchResult = getBalanceService().contractAccountList(getContractId(), period, 1);
                    modelAccount.setData(searchResult.getList());
                    var subSearchResult = getBalanceService().contractAccountList(getContractId(), period, 3);
                    modelSubAccount.setData(subSearchResult.getList());
                    sum = sum.add(searchResult.getSum()).add(subSearchResult.getSum());
                }
            }
        } catch (Exception ex) {
            // On a failed load the error is shown. The card and total are still updated with
            // whatever was computed before the failure.
            ClientUtils.showErrorMessageDialog(ex);
        }
        tableCardLayout.show(tableScroll, buttonMode);
        summaTF.setText(Utils.formatBigDecimalSumm(sum));

        if (currentSubTable != null) {
            tableSubCardLayout.show(tableSubScroll, buttonMode);
            // The subcontract area is shown only when its table has rows, so contracts without
            // subcontracts keep the full height for the main table.
            tableSubScroll.setVisible(currentSubTable.getRowCount() > 0);
        } else
            tableSubScroll.setVisible(false);
    }

    /**
     * Sets the range to one whole month: the most recent month with the given 1-based number that
     * starts no later than today. It acts only while the month switch is selected. For example, on
     * 10 March, "5" first gives 1 May this year, which is after today, so the range becomes 1 to
     * 31 May of last year.
     */
    private void calcMonth(String month) {
        var nowDate = new GregorianCalendar();
        var mode = buttonGroup1.getSelection().getActionCommand();
        // Text that is not a number gives 0.
        int monthIndex = Utils.parseInt(month, 0);
        if ("M".equals(mode)) {
            var from = (Calendar) nowDate.clone();
            from.set(Calendar.DATE, 1);
            from.set(Calendar.MONTH, monthIndex - 1);
            if (from.after(nowDate))
                from.add(Calendar.YEAR, -1);

            // The end is one month after the start minus one day; for example, a start of 1 April
            // gives 30 April.
            var to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            to.add(Calendar.DATE, -1);

            setPeriod(from, to);
        }
    }

    /**
     * Read-only dialog listing a payment's module id, transaction id and parameter text. A null
     * transaction id is shown as an empty field.
     */
    private void showPaymentParameters(Payment payment) {
        var bgColor = new JTextField().getBackground();

        var module = new JTextField();
        module.setHorizontalAlignment(SwingConstants.CENTER);
        module.setEditable(false);
        module.setBackground(bgColor);
        module.setText(String.valueOf(payment.getModuleId()));

        var transaction = new JTextField();
        transaction.setHorizontalAlignment(SwingConstants.CENTER);
        transaction.setEditable(false);
        transaction.setBackground(bgColor);
        transaction.setText(Optional.ofNullable(payment.getTransactionId()).orElse(""));

        var textArea = new JTextArea(payment.getData(), 20, 50);
        textArea.setMargin(new Insets(5, 5, 5, 5));
        textArea.setEditable(false);

        var panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("ID модуля:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
        panel.add(module, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        panel.add(new JLabel("ID транзакции:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
        panel.add(transaction, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        panel.add(new JLabel("Параметры:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 0), 0, 0));
        panel.add(new JScrollPane(textArea), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        UIManager.put("OptionPane.okButtonText", "Закрыть");
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), panel, "Параметры платежа", JOptionPane.PLAIN_MESSAGE);
        UIManager.put("OptionPane.okButtonText", null);
    }


    /**
     * Reloads the four type directories on every call. On the first call it also lets plugins add
     * items to the charge popup menu, and it always finishes with refreshData.
     */
    public void setData() {
        tryCall(() -> {
            serviceDirectory = getDirectory(Service.class, 0);
            chargeTypeDirectory = getDirectory(ChargeType.class, 0);
            paymentTypeDirectory = getDirectory(PaymentType.class, 0);
            reserveTypeDirectory = getDirectory(ReserveType.class, 0);
        });
        if (load) {
            // plugins may add menu items to the charge table popup menu
            BGPluginManagerClient.getManager().getExtensions("ru.seltevo.bgbilling.kernel.contract.balance.client.ContractSubPanel_Balance", false).forEach(extension -> {
                var extensionElement = extension.getElement();
                var list = extensionElement.getElementsByTagName("control");
                for (int index = 0; index < list.getLength(); index++) {
                    Element controlEl = (Element) list.item(index);
                    tryCall(() -> {
                        // Each control element names a class that needs a no-argument constructor
                        // and a declared toAdd(JPopupMenu, int, ClientContext) method. Only
                        // instances of JMenu receive the call, with the shared popup menu, the
                        // contract id and the context.
                        Class<?> clazz = Class.forName(controlEl.getAttribute("class"));
                        var comp = clazz.getDeclaredConstructor().newInstance();
                        Method method = clazz.getDeclaredMethod("toAdd", new Class[]{JPopupMenu.class, int.class, ClientContext.class});
                        if (comp instanceof JMenu && method != null) {
                            method.invoke(comp, popupMenu, getContractId(), getContext());
                        }
                    });
                }
            });
            // Cleared so that later setData calls do not register the plugin items a second time.
            load = false;
        }
        refreshData();
    }

    /**
     * In period mode it recomputes the range from the saved period button and returns true. In
     * month mode it leaves the range untouched and returns false.
     */
    private boolean applyPeriodModeFromConfig() {
        var result = false;
        var monthModeSwitch = setup.getUserConfig().get(KEY_MODE_SWITCH, MODE_SWITCH_PERIOD);
        if (MODE_SWITCH_PERIOD.equals(monthModeSwitch)) {
            var periodMode = setup.getUserConfig().get(KEY_MODE_PERIOD, "cM");
            if (periodMode != null) {
                calcPeriod(periodMode);
                result = true;
            }
        }
        return result;
    }

    /**
     * Switches the active mode, updates the toggle buttons and loads data. A null mode changes
     * nothing.
     */
    public void setMode(String mode) {
        if (mode != null) {
            button = mode;
            // The available-sum mode only selects the reserve entry of chargeButton and leaves the
            // other buttons as they were.
            if (mode.equals(BUTTON_AVAILABLE_SUM))
                chargeButton.setSelected(BUTTON_RESERVE);
            else {
                chargeButton.setSelected(mode);
                accountButton.setSelected(BUTTON_ACCOUNT.equals(mode));
                balanceButton.setSelected(mode);
                paymentButton.setSelected(BUTTON_PAYMENT.equals(mode));
            }
            // The sum panel is hidden in reserve mode because refreshData computes no total there.
            summaPanel.setVisible(!BUTTON_RESERVE.equals(button));
            // The first call goes through setData, so the directories and plugin items exist
            // before any rows are loaded.
            if (load)
                setData();
            else
                refreshData();
        }
    }

    /**
     * Stores the parameters panel before switching, because loading, the contract title columns
     * and the mode button listener all use it.
     */
    public void setMode(String mode, ContractPanel_Parameters paramsPanel) {
        this.paramsPanel = paramsPanel;
        setMode(mode);
    }

    private BalanceService getBalanceService() {
        return Optional.ofNullable(balanceService).orElse(balanceService = getContext().getPort(BalanceService.class));
    }

    private PaymentService getPaymentService() {
        return Optional.ofNullable(paymentService).orElse(paymentService = getContext().getPort(PaymentService.class));
    }

    private ChargeService getChargeService() {
        return Optional.ofNullable(chargeService).orElse(chargeService = getContext().getPort(ChargeService.class));
    }

    private ReserveService getReserveService() {
        return Optional.ofNullable(reserveService).orElse(reserveService = getContext().getPort(ReserveService.class));
    }

    /**
     * Each instance joins buttonGroup2 on construction, making it exclusive with the list buttons.
     */
    private class BalanceToggleButton extends JToggleButton {
        BalanceToggleButton(String text, String actionCommand) {
            this.setText(text);
            this.setActionCommand(actionCommand);
            this.setFont(new Font("Dialog", Font.BOLD, 14));
            buttonGroup2.add(this);
        }
    }

    private class BalancPeriodButton extends JButton {
        public BalancPeriodButton(String actionCommand, String text, String toolTipText, ActionListener actionListener) {
            this.setActionCommand(actionCommand);
            this.setText(text);
            this.setToolTipText(toolTipText);
            this.addActionListener(actionListener);
        }
    }


    /**
     * Editor for a new reserve when data is null, or for an existing one. For an existing reserve
     * only the type and comment can change, and an open reserve can also be closed.
     */
    class ReserveEditorDialog extends BGEditorDialog<Reserve> {
        private BGTextField commentField = new BGTextField(50);
        private BGFloatTextField sumTextField = new BGFloatTextField();
        private BGUComboBox<ReserveType> typeComboBox = new BGUComboBox<>();
        private JToggleButton closeReserve = new JToggleButton("Закрыть резерв");
        private BGControlPanelDateWithTime dateTo = new BGControlPanelDateWithTime();

        /**
         * Minutes that a new reserve's end must lie beyond the current time for doApply to accept
         * it.
         */
        static final int buferMinute = 2;

        public ReserveEditorDialog(String title, Reserve data) {
            super(title, data);
        }

        /**
         * Lays out the form fields in a single column, then fills them from data and locks the
         * fields that cannot change.
         */
        public void doDialogPanel() {
            sumTextField.setMinimumSize(new Dimension(45, sumTextField.getMinimumSize().height));
            panel.add(new JLabel("Действует до"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(dateTo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));

            panel.add(new JLabel("Сумма"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(sumTextField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Тип резерва"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(typeComboBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Описание"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(commentField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(closeReserve, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

            tryCall(() -> {
                closeReserve.setVisible(false);
                closeReserve.setSelected(false);
                // Reserve types come straight from the service each time the panel is built.
                typeComboBox.setData(getContext().getPort(ReserveService.class).reserveTypeList(true));
                // For an existing reserve the end date and sum are locked. The close toggle is
                // offered only when the reserve has no close date yet.
                if (data != null) {
                    dateTo.setDate(data.getPeriod().getDateTo());
                    sumTextField.setText(data.getSum().toString());
                    // Selects the type whose id matches data's type. If none matches, the combo
                    // keeps its default selection.
                    for (int i = 0; i < typeComboBox.getItemCount(); i++)
                        if (typeComboBox.getItemAt(i).getId() == data.getTypeId())
                            typeComboBox.setSelectedIndex(i);
                    commentField.setText(data.getComment());
                    BGSwingUtilites.setEnabled(dateTo, false);
                    dateTo.setEnabled(false);
                    sumTextField.setEnabled(false);
                    if (data.getDateClose() == null)
                        closeReserve.setVisible(true);
                } else {
                    // For a new reserve every field starts empty and editable, and the end date
                    // starts open.
                    dateTo.setDate(null);
                    sumTextField.setText("");
                    commentField.setText("");
                    BGSwingUtilites.setEnabled(dateTo, true);
                    sumTextField.setEnabled(true);
                }
            });
        }

        @Override
        public boolean doApply() throws Exception {
            try {
                var calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, ReserveEditorDialog.buferMinute);

                // The date check passes for existing reserves, for an open end, or when the
                // current time plus two minutes is still before the chosen end. For example, at
                // 12:00 an end of 12:01 fails, since 12:02 is not before it.
                if ((data != null || dateTo.getDate() == null) || (calendar.compareTo(dateTo.getDateCalendar()) < 0)) {
                    // New reserves need a sum above zero. Text that does not parse counts as zero
                    // and fails. BigDecimal.compareTo returns 1 only when the left value is
                    // larger.
                    if (data != null || Utils.parseBigDecimal(sumTextField.getText(), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 1) {
                        if (typeComboBox.getSelectedIndex() == -1) {
                            ClientUtils.showErrorMessageDialog("Не выбран тип резерва!");
                            return false;
                        }

                        Reserve reserve;
                        if (data == null) {
                            // A new reserve has an open start and the chosen end. The sum is
                            // parsed the same way as in the check above.
                            reserve = new Reserve().setContractId(getContractId())
                                    .setTypeId(typeComboBox.getSelectedItem().getId())
                                    .setPeriod(new PeriodWithTime(null, dateTo.getDate()))
                                    .setSum(Utils.parseBigDecimal(sumTextField.getText(), BigDecimal.ZERO))
                                    .setComment(commentField.getText());
                        } else {
                            // An existing reserve keeps its stored period and sum. Only the type
                            // and comment come from the form.
                            reserve = new Reserve().setId(data.getId())
                                    .setContractId(getContractId())
                                    .setTypeId(typeComboBox.getSelectedItem().getId())
                                    .setPeriod(data.getPeriod())
                                    .setSum(data.getSum())
                                    .setComment(commentField.getText());
                            // Closing happens only when the toggle is on and the user confirms. It
                            // is sent before the update.
                            if (closeReserve.isSelected() && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите закрыть резерв?", "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                                getContext().getPort(ReserveService.class).closeReserve(data.getId());
                        }
                        getContext().getPort(ReserveService.class).updateReserve(reserve);
                        // Notifies listeners that the contract changed, so dependent views can
                        // reload.
                        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
                        return true;
                    }

                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Неверная сумма резерва!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Дата завершения не может быть меньше чем через 2 мин.", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (BGException ex) {
                // Service errors are shown, and true is returned, unlike the validation failures
                // above, which return false.
                ClientUtils.showErrorMessageDialog(ex);
                return true;
            }
        }
    }

    /**
     * Model for reserve rows. The subcontract variant adds the contract title column after the id.
     */
    private class ReserveTableModel extends AbstractBalanceTableModel<Reserve> {
        private boolean subContracts = false;

        public ReserveTableModel(String name, boolean subContracts) {
            super(name);
            this.subContracts = subContracts;
        }

        protected void initColumns() {
            addColumnId();
            if (subContracts)
                addColumnContractTitle();

            addColumn("Период", 300, 300, 300, "period", true, new PeriodTableCellRenderer());
            addColumn("Дата закрытия", 160, 160, 160, "dateClose", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumnSum();
            addColumnTypeTitle("Тип резерва");
            addColumnComment();
        }

        @Override
        public Object getValueAt(Reserve val, int column) throws Exception {
            String identifier = getIdentifier(column);
            switch (identifier) {
                case "typeTitle":
                    // An unknown type id shows a placeholder instead of failing.
                    return reserveTypeDirectory.getDirectoryItem(val.getTypeId()) == null ? "<Тип неизвестен>" : reserveTypeDirectory.getDirectoryItem(val.getTypeId()).getTitle();
                case "contractTitle":
                    // Returns the contract object itself when found, leaving its text to the
                    // table's rendering.
                    return paramsPanel.getContract(val.getContractId(), true) == null ? "<Договор неизвестен>" : paramsPanel.getContract(val.getContractId(), true);
                default:
                    return super.getValue(val, column);
            }
        }
    }

    private class ChargeTableModel extends AbstractBalanceTableModel<Charge> {
        private boolean subContracts = false;

        public ChargeTableModel(String name, boolean subContracts) {
            super(name);
            this.subContracts = subContracts;
        }

        protected void initColumns() {
            addColumnId();
            if (subContracts)
                addColumnContractTitle();

            addColumnDate();
            addColumnTypeTitle("Тип расхода");
            addColumnSum();
            addColumnTimeChange();
            addColumnUserTitle();
            addColumnComment();
        }

        @Override
        public Object getValueAt(Charge val, int column) throws Exception {
            String identifier = getIdentifier(column);
            Object value;
            switch (identifier) {
                case "typeTitle":
                    // An unknown type id shows a placeholder, and the same applies to an unknown
                    // contract below.
                    value = Optional.ofNullable(chargeTypeDirectory.getDirectoryItem(val.getTypeId())).map(chargeType -> chargeType.getTitle()).orElse("<Тип неизвестен>");
                    break;
                case "userTitle":
                    value = getUserName(val.getUserId());
                    break;
                case "contractTitle":
                    value = Optional.ofNullable(paramsPanel.getContract(val.getContractId(), true)).map(contract -> contract.toString()).orElse("<Договор неизвестен>");
                    break;
                default:
                    value = super.getValue(val, column);
            }
            return value;
        }
    }

    private class PaymentTableModel extends AbstractBalanceTableModel<Payment> {
        private boolean subContracts = false;

        private Map<Integer, String> users = new TreeMap<>();
        private Map<Integer, String> paymentTypes = new TreeMap<>();

        public PaymentTableModel(String name, boolean subContracts) {
            super(name);
            this.subContracts = subContracts;
        }

        /**
         * Before each load, user names and payment type titles are copied into the two maps read
         * by getValueAt. Entries are added or overwritten, never removed.
         */
        @Override
        public void setData(List<Payment> data) {
            tryCall(() -> {
                getUserInfoDirectory().directoryItems().forEach(userInfo -> users.put(userInfo.getId(), userInfo.getName()));
                paymentTypeDirectory.directoryItems().forEach(paymentType -> paymentTypes.put(paymentType.getId(), paymentType.getTitle()));
                super.setData(data);
            });
        }

        protected void initColumns() {
            addColumnId();
            if (subContracts)
                addColumnContractTitle();

            addColumnDate();
            addColumnTypeTitle("Тип платежа");
            addColumnSum();
            addColumnTimeChange();
            addColumnUserTitle();
            addColumnComment();

        }

        @Override
        public Object getValueAt(Payment val, int column) throws Exception {
            String identifier = getIdentifier(column);
            switch (identifier) {
                case "typeTitle":
                    // Missing or blank names from the maps are replaced by placeholders through
                    // maskBlank.
                    return Utils.maskBlank(paymentTypes.get(val.getTypeId()), "<Тип неизвестен>");
                case "userTitle":
                    return Utils.maskBlank(users.get(val.getUserId()), "<Пользователь неизвестен>");
                case "contractTitle":
                    return paramsPanel.getContract(val.getContractId(), true) == null ? "<Договор неизвестен>" : paramsPanel.getContract(val.getContractId(), true);
                default:
                    return super.getValue(val, column);
            }
        }
    }

    private class BalanceTableModel extends AbstractBalanceTableModel<ContractBalance> {
        public BalanceTableModel(String name) {
            super(name);
        }

        protected void initColumns() {
            addColumn("Период", 120, 120, -1, "date", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Входящий остаток", 130, 150, -1, "incomingSaldo", false, DecimalTableCellRenderer.DEFAULT());
            addColumn("Приход", 130, 150, -1, "payments", false, DecimalTableCellRenderer.DEFAULT());
            addColumn("Наработка", 130, 150, -1, "accounts", false, DecimalTableCellRenderer.DEFAULT());
            addColumn("Расход", 130, 150, -1, "charges", false, DecimalTableCellRenderer.DEFAULT());
            addColumn("Исходящий остаток", 130, 150, -1, "balance", true, DecimalTableCellRenderer.DEFAULT());
        }

        @Override
        public Object getValue(ContractBalance val, int column) throws Exception {
            String identifier = getIdentifier(column);
            switch (identifier) {
                case "date":
                    // The month is 1-based and indexes monthNames; for example, month 3 uses
                    // monthNames[2], followed by the year.
                    return TimeUtils.monthNames[val.getMonth() - 1] + " " + val.getYear();
                case "balance":
                    // The outgoing balance column is computed by toBalance rather than read as a
                    // plain property.
                    return val.toBalance();
                default:
                    return super.getValue(val, column);
            }
        }
    }

    private class BalanceDetailTableModel extends AbstractBalanceTableModel<BalanceDetailItem> {
        public BalanceDetailTableModel(String name) {
            super(name);
        }

        protected void initColumns() {
            addColumn("Дата", 100, 120, 200, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumnContractTitle();
            addColumnTypeTitle("Тип");
            addColumnComment();
            addColumnSum();
            addColumn("Остаток", 100, 100, 100, "sumAfterChange", true, DecimalTableCellRenderer.DEFAULT());
        }
    }

    /**
     * Model for service accrual rows. Contract and service titles are resolved through paramsPanel
     * and serviceDirectory.
     */
    private class AccountTableModel extends BGTableModel<ContractAccount> {
        private static final String TYPE_TITLE = "typeTitle";
        private static final String CONTRACT_TITLE = "contractTitle";

        /**
         * The contract column is added only for the subcontract table. The service and sum columns
         * are added to both.
         */
        public AccountTableModel(String name, boolean subContracts) {
            super(name);

            if (subContracts)
                addColumn("Договор", 70, 200, 300, CONTRACT_TITLE, true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Услуга", 250, 250, -1, TYPE_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Сумма", 80, 120, 150, "sum", true, DecimalTableCellRenderer.DEFAULT());
        }

        protected void initColumns() {
            addColumn("Дата", 100, 100, 120, "date", true, new DatetimeTableCellRenderer("LLLL yyyy", 0));
        }

        @Override
        public Object getValueAt(ContractAccount contractAccount, int column) throws Exception {
            String identifier = getIdentifier(column);
            if (CONTRACT_TITLE.equals(identifier)) {
                int contractId = contractAccount.getContractId();
                Contract contract = paramsPanel.getContract(contractId, true);
                // Unknown contracts and services show placeholders instead of failing.
                return contract == null ? "<Договор неизвестен>" : contract.getTitle();
            }
            if (TYPE_TITLE.equals(identifier)) {
                var service = serviceDirectory.getDirectoryItem(contractAccount.getServiceId());
                return service == null ? "<Тип неизвестен>" : service.getTitle();
            }
            return super.getValue(contractAccount, column);
        }
    }

    /**
     * Model for the accrual detail rows of the detail dialog. Its rows are replaced whenever the
     * tariff selection changes.
     */
    private class AccountDetailTableModel extends BGTableModel<ContractAccountDetail> {
        public AccountDetailTableModel() {
            super(AccountDetailTableModel.class.getName());
        }

        protected void initColumns() {
            addColumn("Период услуги", 180, 180, 180, "period", true);
            addColumn("Привязана к", 100, 100, -1, "entityTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", 100, 100, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Цена", 80, 80, 80, "cost", true, DecimalTableCellRenderer.DEFAULT());
            addColumn("Количество", 90, 90, 90, "amount", true, DecimalTableCellRenderer.DEFAULT());
            addColumn("Сумма", 80, 80, 80, "sum", true, DecimalTableCellRenderer.DEFAULT());
        }
    }

    /**
     * One row of the tariff summary in the detail dialog: a contract tariff clipped to the month,
     * its title, its comment and the sum of its detail rows. The setters return this so the rows
     * can be built in one chain.
     */
    public static class TariffAccountDetail {
        private int tariffPlanId = 0;
        private int contractTariffPlanId = 0;
        private Period period = new Period();
        private String tariffTitle = "";
        private String comment = "";
        private BigDecimal sum = BigDecimal.ZERO;

        public int getTariffPlanId() {
            return tariffPlanId;
        }
        public int getContractTariffPlanId() {
            return contractTariffPlanId;
        }
        public Period getPeriod() {
            return period;
        }
        public String getTariffTitle() {
            return tariffTitle;
        }
        public String getComment() {
            return comment;
        }
        public BigDecimal getSum() {
            return sum;
        }

        public TariffAccountDetail setTariffPlanId(int tariffPlanId) {
            this.tariffPlanId = tariffPlanId;
            return this;
        }
        public TariffAccountDetail setContractTariffPlanId(int contractTariffPlanId) {
            this.contractTariffPlanId = contractTariffPlanId;
            return this;
        }
        public TariffAccountDetail setPeriod(Period period) {
            this.period = period;
            return this;
        }
        public TariffAccountDetail setTariffTitle(String tariffTitle) {
            this.tariffTitle = tariffTitle;
            return this;
        }
        public TariffAccountDetail setComment(String comment) {
            this.comment = comment;
            return this;
        }
        public TariffAccountDetail setSum(BigDecimal sum) {
            this.sum = sum;
            return this;
        }
    }

    /**
     * Model for the tariff summary table. Its selection filters the detail table in
     * showAccountDetail.
     */
    private class TariffAccountDetailTableModel extends BGTableModel<TariffAccountDetail> {
        public TariffAccountDetailTableModel() {
            super(TariffAccountDetailTableModel.class.getName());
        }

        protected void initColumns() {
            addColumn("Период тарифа", 180, 180, 180, "period", true);
            addColumn("Тариф", 100, 100, -1, "tariffTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", 100, 100, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Сумма", 80, 80, 80, "sum", true, DecimalTableCellRenderer.DEFAULT());
        }
    }

}
