/*
 * Shows a dialog listing the current customer's accounts and lets the user choose which one the
 * contract uses, add a new account, or delete one that has no contracts. The constructor copies
 * the context's current account into newCustomerAccount, builds the table and buttons, then shows
 * the dialog and disposes it once setVisible returns. A double click in the radio column changes
 * newCustomerAccount, and the table model reads that field to mark the active row. Save sends the
 * choice to CustomerService only when it differs from the context value. Each add or delete
 * reloads the whole list from the service.
 */
package ru.seltevo.bgbilling.kernel.customer.client.account;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.TryCall;

public class CustomerAccountDialog
{
    private BGOptionPane optionPane;

    /**
     * Default digit count, replaced from client setup in the constructor; it sets both the
     * zero-padded display width and the maximum length of a manually entered number.
     */
    private int accountLength = 8;
    private ClientContext clientContext;

    private AccountTableModel accountTableModel = new AccountTableModel();
    private BGUTable table = new BGUTable(accountTableModel);
    /**
     * Account picked in the dialog; it starts as the context's current account, and Save compares
     * it with that account.
     */
    private long newCustomerAccount = 0;
    private JButton saveButton = new JButton("Сохранить");

    public CustomerAccountDialog(ClientContext clientContext)
    {
        this.clientContext = clientContext;
        newCustomerAccount = clientContext.getCustomerAccount();
        // Must run before getPanel builds the table, because the model's lazily built format uses
        // this length. With 8, account 123 is shown as 00000123.
        accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", accountLength);
        JButton cancelButton = new JButton("Отмена");
        optionPane = new BGOptionPane(getPanel(), "Лицевой счет", new JButton[] {saveButton, cancelButton});
        saveButton.addActionListener(e -> {
            // When the selection is unchanged, Save only hides the dialog and makes no service
            // call.
            if(clientContext.getCustomerAccount() != newCustomerAccount)
            {
                setCustomerAccount();
            }

            getDialog().setVisible(false);
        });
        cancelButton.addActionListener(e -> {
            getDialog().setVisible(false);
        });
        getDialog().setVisible(true);
        // Runs once setVisible returns; after disposal the dialog cannot be shown again.
        getDialog().dispose();
    }

    private JPanel getPanel()
    {
        table.setRowHeight(18);
        table.setFont(table.getFont().deriveFont(table.getFont().getSize2D() * 1.1f));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // двойной клик по колонке-переключателю выбирает счет
                if(SwingUtilities.isLeftMouseButton(e)
                    && e.getClickCount() == 2
                    && table.convertColumnIndexToModel(table.getSelectedColumn()) == 0)
                {
                    CustomerAccount customerAccount = accountTableModel.getSelectedRow();
                    if(customerAccount != null)
                    {
                        newCustomerAccount = customerAccount.getAccount();
                        // A full data-changed event repaints every row, so the radio mark moves
                        // from the old account to the new one.
                        accountTableModel.fireTableDataChanged();
                    }
                }
            }
        });

        // Rows are fetched from the service while the panel is being built, before the dialog is
        // first shown.
        loadAccounts();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 400, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 5, 0), 0, 0));
        return panel;
    }

    private JPanel getButtonPanel()
    {
        JButton addAccountButton = new JButton(ClientUtils.getIcon("add"));
        addAccountButton.setToolTipText("Добавить новый лицевой счет");
        addAccountButton.addActionListener(e -> {
            // Failures inside this block are handled by TryCall, and the list is reloaded
            // afterwards whether the dialog was confirmed, cancelled or failed.
            TryCall.call(() -> {
                final Account account = new Account();
                AddAccountDialog dialog = new AddAccountDialog("Новый счет", account);
                dialog.open();
                // getData is null after Cancel because AddAccountDialog.doCancel clears it. In
                // automatic mode account.account is still 0 when it is sent.
                if(dialog.getData() != null)
                {
                    CustomerService customerService = clientContext.getWebService(CustomerService.class, 0);
                    customerService.customerAccountAdd(clientContext.getCustomerId(), account.account);
                }
            });
            loadAccounts();
        });

        JButton removeAccountButton = new JButton(ClientUtils.getIcon("delete"));
        removeAccountButton.setToolTipText("Удалить выбранный лицевой счет");
        removeAccountButton.addActionListener(e -> {
            CustomerAccount customerAccount = accountTableModel.getSelectedRow();
            if(customerAccount == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                return;
            }
            // An account that still has contracts is rejected before the user is asked to confirm.
            if(customerAccount.getContractCount() > 0)
            {
                ClientUtils.showErrorMessageDialog("Удаление запрещено. Количество договоров больше нуля");
                return;
            }
            if(ClientUtils.confirmDelete(customerAccount.getAccount()))
            {
                TryCall.call(() -> {
                    CustomerService customerService = clientContext.getWebService(CustomerService.class, 0);
                    customerService.customerAccountDelete(clientContext.getCustomerId(), customerAccount.getAccount());
                });
                // The reload happens only after a confirmed delete.
                loadAccounts();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(addAccountButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(removeAccountButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        return panel;
    }

    private JDialog getDialog()
    {
        return optionPane.getDialog();
    }

    /**
     * Replaces all model rows with the customer's current account list; the service call runs
     * inside TryCall.
     */
    private void loadAccounts()
    {
        TryCall.call(() -> {
            CustomerService customerService = clientContext.getWebService(CustomerService.class, 0);
            accountTableModel.setData(customerService.customerAccounts(clientContext.getCustomerId()));
        });
    }

    private void setCustomerAccount()
    {
        TryCall.call(() -> {
            CustomerService customerService = clientContext.getWebService(CustomerService.class, 0);
            // Binds the chosen account to the context's contract for this customer.
            customerService.customerAccountSet(clientContext.getCustomerId(), clientContext.getContractId(), newCustomerAccount);
        });
    }

    /**
     * Table of the customer's accounts: a radio column for the chosen account, the formatted
     * number, and the contract count.
     */
    public class AccountTableModel extends BGTableModel<CustomerAccount>
    {
        private DecimalFormat decimalFormat;

        public AccountTableModel()
        {
            super(AccountTableModel.class.getName());
        }


        @Override
        protected void initColumns()
        {
            addColumn("[X]", 30, 30, 30, "active", true, new RadioButtonTableCellRenderer());
            addColumn("Лицевой счет", 100, 200, -1, "account", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Договоров", 120, 120, 120, "contractCount", true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValueAt(CustomerAccount val, int column) throws Exception
        {
            String identifier = getIdentifier(column);
            if("active".equals(identifier))
            {
                // True only for the row whose account equals newCustomerAccount, so at most one
                // radio is marked.
                return newCustomerAccount == val.getAccount();
            }
            else if("account".equals(identifier))
            {
                // Numbers greater than zero are zero-padded to accountLength. Zero or negative
                // numbers show accountLength '#' characters, for example ######## for a length of
                // 8.
                return val.getAccount() > 0 ? getDecimalFormat().format(val.getAccount()) : "#".repeat(accountLength);
            }

            return super.getValueAt(val, column);
        }

        private DecimalFormat getDecimalFormat()
        {
            // The format is built once and cached; accountLength is fixed before the first render,
            // so the cached pattern stays valid.
            if(decimalFormat == null)
            {
                decimalFormat = new DecimalFormat("0".repeat(accountLength));
            }

            return decimalFormat;
        }
    }

    /**
     * Asks whether to generate the new number automatically or type it in, and writes the typed
     * number into the shared Account holder.
     */
    public class AddAccountDialog extends BGEditorDialog<Account>
    {
        private ButtonGroup buttonGroup = new ButtonGroup();
        private JRadioButton autoAccount = new JRadioButton("автоматически сгенерировать", true);
        private JRadioButton manualAccount = new JRadioButton("ввести вручную");
        private JTextField account = new JTextField(25);

        public AddAccountDialog(String title, Account data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            autoAccount.setActionCommand("auto");
            buttonGroup.add(autoAccount);
            manualAccount.setActionCommand("manual");
            buttonGroup.add(manualAccount);
            account.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(autoAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(manualAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(account, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        public boolean doApply() throws Exception
        {
            if("manual".equals(buttonGroup.getSelection().getActionCommand()))
            {
                // The text must be 1 to accountLength digits. With a length of 8, "00042" passes
                // and is parsed to 42, while "123456789" or "12a" is rejected and the dialog stays
                // open.
                if(!account.getText().matches("^\\d{1," + accountLength + "}$"))
                {
                    ClientUtils.showErrorMessageDialog("Некорректный номер счета");
                    return false;
                }

                data.account = Utils.parseLong(account.getText());
            }

            return true;
        }

        @Override
        public void doCancel()
        {
            // Clearing data tells the caller in getButtonPanel that nothing should be added.
            data = null;
        }
    }

    /**
     * Mutable holder that AddAccountDialog fills; a value of 0 means no number was entered
     * manually.
     */
    class Account
    {
        long account = 0;
    }
}
