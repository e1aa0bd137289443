/*
 * Runs a modal dialog that creates or edits one payment, charge or payback entry on a contract.
 * The constructor stores the record id, the contract and the plugin extension point, then builds
 * the layout. The caller then sets the mode and calls setData, which loads the existing record or
 * fills defaults, and for a new payment may add a distribution panel. The OK button validates the
 * input and lets plugins veto the save. It then saves through PaymentService or ChargeService,
 * hands the returned ids to the plugins, publishes a contract tree update and closes. setMode must
 * come before setData, because setData picks the service by mode.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;

import seltevo.billing.module.contract.PaymentDistributePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelDateNoB;
import ru.seltevo.bgbilling.client.common.BGControlPanelPluginControls;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGFloatTextField;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.client.PaymentAndChargeTreeTablePanel;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.AbstractBalanceBean;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.function.TryCall;

public class PaymentAndChargeEditor
    extends BGDialog
{
    /**
     * A positive value means an existing record is loaded and updated. Zero or a negative value
     * means a new record, and the value is still passed unchanged into the saved bean.
     */
    private int id;

    /**
     * Режим регистрации. 0 - платеж, 1 - начисление, 2 - возврат (начисление с параметром payback=true).
     */
    private int mode = 0;
    private int contractId = -1;
    /**
     * Passed to the plugin control panel, which presumably uses it to find the plugin controls it
     * shows.
     */
    private String pluginExtensionPoint;

    private JTextArea comment = new JTextArea();
    private BGControlPanelDateNoB date = new BGControlPanelDateNoB();
    private BGFloatTextField summa = new BGFloatTextField();
    private PaymentAndChargeTreeTablePanel pcPanel = new PaymentAndChargeTreeTablePanel();
    private BGButtonPanelRestoreOkCancelHelp okPanel = new BGButtonPanelRestoreOkCancelHelp();
    private BGControlPanelPluginControls bgPluginnedPanel;
    /**
     * Non-null only for a new payment whose distribution panel has more than one row. The sum
     * listener and the save code both rely on this null check.
     */
    private PaymentDistributePanel paymentDictributePanel;

    public PaymentAndChargeEditor(int id, int contractId, String pluginExtensionPoint)
    {
        this.id = id;
        this.contractId = contractId;
        this.pluginExtensionPoint = pluginExtensionPoint;

        // The components must exist before pack computes sizes. The fixed 600x500 size set next
        // then replaces the packed size.
        jbInit();
        pack();

        setSize(600, 500);
        moveWindowToCenterScreen();
    }

    private void jbInit()
    {
        date.setButtonMove(true);

        getContentPane().setLayout(new GridBagLayout());

        setModal(true);

        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        comment.setMargin(new Insets(3, 3, 3, 3));

        summa.setMinimumSize(new Dimension(110, 24));
        summa.setPreferredSize(new Dimension(110, 24));
        summa.setColumns(10);

        // listeners
        okPanel.addActionListener(e -> TryCall.call(() -> okPanelActionPerformed(e)));

        // Типы платежей и начислений
        JPanel typePanel = new JPanel(new GridBagLayout());
        typePanel.add(pcPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Комментарий
        JPanel commentPanel = new JPanel(new GridBagLayout());
        commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Панель с вкладками
        JTabbedPane typeAndComment = new JTabbedPane();
        typeAndComment.addTab("Тип", typePanel);
        typeAndComment.addTab("Комментарий", commentPanel);

        // Панель суммы
        JPanel summaPanel = new JPanel(new GridBagLayout());
        summaPanel.setBorder(new BGTitleBorder(" Сумма "));
        summaPanel.add(summa, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // Панель даты
        JPanel datePanel = new JPanel(new GridBagLayout());
        datePanel.setBorder(new BGTitleBorder(" Дата "));
        datePanel.add(date, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // панель с датой и суммой
        JPanel dateAndSummaPanel = new JPanel(new GridBagLayout());
        // The sum panel has zero horizontal weight, so it stays near its 110-pixel preferred
        // width. The date panel, with weight 1.0, takes the spare width.
        dateAndSummaPanel.add(summaPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dateAndSummaPanel.add(datePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // заполнение окна
        add(dateAndSummaPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        // The tabs use row 1 with half the vertical weight. Row 3 is left free for the
        // distribution panel that setData may add with the other half, and rows 4 and 5 hold the
        // plugin controls and the buttons.
        add(typeAndComment, new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // Created here rather than at the field declaration because it needs pluginExtensionPoint,
        // which the constructor assigns before calling jbInit.
        bgPluginnedPanel = new BGControlPanelPluginControls(pluginExtensionPoint, this);
        add(bgPluginnedPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

        add(okPanel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                // Puts the caret in the sum field each time the dialog appears, since the sum is
                // the value most often typed first.
                summa.requestFocusInWindow();
            }
        });

        bgPluginnedPanel.invokeInitBGPanel(null, -1);

        // Every kind of edit to the sum text, including setText calls from setSumma and setData,
        // is forwarded to the distribution panel so its split can follow the total.
        summa.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e) // все
            {
                updated();
            }

            @Override
            public void insertUpdate(DocumentEvent e) // вставка
            {
                updated();
            }

            @Override
            public void removeUpdate(DocumentEvent e) // удаление
            {
                updated();
            }

            private void updated()
            {
                // The panel exists only after setData has created it for a new payment, so edits
                // made earlier or in other modes are ignored.
                if (paymentDictributePanel != null)
                    paymentDictributePanel.summaChanged(summa.getText());
            }
        });
    }

    /**
     * Also passes the mode to the type tree, so the offered types can match payments or charges.
     * Modes 1 and 2 share the charge path and differ only in the payback flag.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
        pcPanel.setMode(mode);
    }

    public int getMode()
    {
        return mode;
    }

    public void setData()
    {

        // Today's date in day.month.year form, used only as the default for a new record.
        String nowDateStr = TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy");

        pcPanel.setData();

        // Mode 0 reads a payment, and any other mode reads a charge. The loaded sum, date, comment
        // and type then replace whatever the fields held.
        if (id > 0)
        {
            TryCall.call(() -> {
                AbstractBalanceBean balanceBean = mode == 0
                        ? getContext().getPort(PaymentService.class).paymentGet(id)
                        : getContext().getPort(ChargeService.class).chargeGet(id);
                summa.setText(Utils.formatCost(balanceBean.getSum()));
                date.setLocalDate(TimeUtils.convertDateToLocalDate(balanceBean.getDate()));
                comment.setText(balanceBean.getComment());
                pcPanel.setSelected(balanceBean.getTypeId());
            });
        }
        else
        {
            // A new record starts with today's date, an empty sum and comment, and type selection
            // 0.
            date.setDateString(nowDateStr);
            summa.setText("");
            comment.setText("");
            pcPanel.setSelected(0);
        }

        // The distribution panel is built for new payments only. It runs again on every setData
        // call, including a reset, and each time creates a fresh panel for the contract.
        if (mode == 0 && id <= 0) {
            paymentDictributePanel = new PaymentDistributePanel(1, this);
            paymentDictributePanel.init("contract", 0);
            paymentDictributePanel.setContractId(contractId);
            paymentDictributePanel.setData();

            // With 0 or 1 rows the panel is not shown and the field goes back to null, so the save
            // sends a null distribution.
            if (paymentDictributePanel.getRowCount() > 1) {
                add(paymentDictributePanel,
                        new GridBagConstraints(0, 3, 1, 1, 1, 0.5,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 5, 0, 5), 0, 0));
            } else {
                paymentDictributePanel = null;
            }
        }

        // Plugin data is loaded last, after the dialog's own fields hold their values.
        bgPluginnedPanel.invokeSetData();
    }

    private void okPanelActionPerformed(ActionEvent e)
            throws Exception
    {
        switch (e.getActionCommand())
        {
            case "reset":
                setData();
                break;
            case "ok":

                // проверки данных
                Integer type = pcPanel.getSelectedId();

                // Checks run in order: type, then date, then sum, then the plugin veto. The first
                // failure shows its message, or returns silently for a plugin veto, and keeps the
                // dialog open.
                if (type == null)
                {
                    ClientUtils.showErrorMessageDialog("Выберите тип");
                    return;
                }

                if (date.getDateCalendar() == null)
                {
                    ClientUtils.showErrorMessageDialog("Укажите дату");
                    return;
                }

                if (Utils.isBlankString(summa.getText()))
                {
                    ClientUtils.showErrorMessageDialog("Укажите сумму");
                    return;
                }

                // Plugins get the id, the raw sum text, the mode and the type. A false result
                // aborts the save without any message from this dialog.
                if (!bgPluginnedPanel.invokeBeforeAction(id, summa.getText(), mode, type))
                {
                    return;
                }

                // сохранение
                if (mode == 0)
                {
                    // The user id is sent as 0. Sum text that cannot be parsed falls back to
                    // BigDecimal.ZERO, although a blank sum was already rejected above.
                    Payment payment = new Payment().setId(id).setUserId(0).setContractId(contractId)
                            .setTypeId(type).setDate(date.getDateCalendar().getTime()).setComment(comment.getText().trim())
                            .setSum(Utils.parseBigDecimal(summa.getText(), BigDecimal.ZERO));

                    String distribution = null;
                    if (paymentDictributePanel != null) {
                        // The check returns the string "ok" on success, or otherwise an error text
                        // that is shown as is.
                        String check = paymentDictributePanel.checkValidDistribution(summa.getText().trim());
                        if (!"ok".equals(check)) {
                            ClientUtils.showErrorMessageDialog(check);
                            return;
                        } else {
                            distribution = paymentDictributePanel.getDistribution();
                        }
                    }

                    // The service returns the ids of the stored payments, possibly several. An
                    // empty list only triggers a warning: the plugins are still called and the
                    // dialog still closes.
                    List<Integer> listId = getContext().getPort(PaymentService.class).paymentUpdate(payment, distribution);
                    if (listId.size() == 0) {
                        ClientUtils.showMessageDialog("Не пришёл id платежа(-ей), плагины не сработают");
                    }

                    bgPluginnedPanel.invokeDoAction(Utils.toString(listId), summa.getText(), mode, type);
                }
                else if (mode == 1 || mode == 2)
                {
                    // The user id is 0 and the last constructor argument is null. Mode 2 differs
                    // from mode 1 only by the payback flag set next.
                    Charge charge = new Charge(id, 0, contractId, type, date.getDateCalendar().getTime(),
                            comment.getText().trim(), Utils.parseBigDecimal(summa.getText(), BigDecimal.ZERO), null);
                    charge.setPayback(mode == 2);

                    // The returned id is handed to the plugins as a string, mirroring the payment
                    // branch.
                    int idCharge =
                            getContext().getPort(ChargeService.class).chargeUpdate(charge);

                    bgPluginnedPanel.invokeDoAction(String.valueOf(idCharge), summa.getText(), mode, type);
                }

                // обновление дерева, затем закрытие окна
                EventBus.publish(new UpdateContractTreeEvent(0, contractId));
            // A successful "ok" has no break after publishing the event, so it falls through to
            // here and the dialog is disposed as with cancel.
            case "cancel":
                dispose();
                break;
            case "help":
                // The help page is looked up by this class's full name.
                openHelp(PaymentAndChargeEditor.class.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Because the text changes, the document listener also passes the new sum to the distribution
     * panel when one exists.
     */
    public void setSumma(String fullSumma)
    {
        summa.setText(fullSumma);
    }

    public BGFloatTextField getSummaTextField()
    {
        return summa;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setButtonPanelEnabled(boolean value)
    {
        // Enables or disables every button in the panel at once, including OK, cancel, reset and
        // help.
        BGSwingUtilites.setEnabled(okPanel, value);
    }

    public PaymentAndChargeTreeTablePanel getPcPanel()
    {
        return pcPanel;
    }

    public int getId()
    {
        return id;
    }

    public BGControlPanelDateNoB getDatePanel()
    {
        return date;
    }

}
