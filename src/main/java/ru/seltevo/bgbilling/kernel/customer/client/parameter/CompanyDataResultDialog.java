/*
 * Shows received company data next to the customer's stored parameter values and lets the user
 * choose which values to overwrite. convertToModel turns the JSON into a fixed set of rows, and
 * each row starts flagged when the received value differs from the stored one. Clicking a row
 * toggles its flag. doApply asks for confirmation, then writes each chosen value through
 * CustomerService, creating a customer first if the contract has none. It then sends the same
 * values, keyed by JSON field name and together with bgMapping, to
 * CustomerParameterProviderService, and refreshes any open tab for the contract.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Диалог обновления параметров по полученным данным о компании.
 */
public final class CompanyDataResultDialog extends BGEditorDialog<JSONObject>
{
    private BGUTable table;
    /**
     * Stored customer parameters, keyed by Customer.Keys names and compared row by row with the
     * received data.
     */
    private JSONObject oldData;

    private CompanyDataTableModel tableModel = new CompanyDataTableModel();

    public CompanyDataResultDialog(ClientContext context, JSONObject data, JSONObject oldData)
    {
        super("Полученные данные о компании", data, context);
        // A missing object becomes an empty one, so every stored value reads as "" and each row
        // with a non-empty received value starts flagged.
        this.oldData = Optional.ofNullable(oldData).orElse(new JSONObject());
    }

    /**
     * Формирование интерфейса.
     */
    @Override
    public void doDialogPanel()
    {
        table = new BGUTable(tableModel);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                if(SwingUtilities.isLeftMouseButton(event))
                {
                    CompanyData model = tableModel.getSelectedRow();
                    // Any left click toggles the selected row's flag, so a double click toggles it
                    // twice and leaves it unchanged.
                    model.needUpdate = !model.needUpdate;
                    table.repaint();
                }
            }
        });

        panel.add(companyStatePanel(data), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 1200, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tableModel.setData(convertToModel(data));
    }

    private JPanel companyStatePanel(JSONObject companyData)
    {
        JPanel p = new JPanel(new GridBagLayout());
        // A missing or false isActive flag shows the lock icon with the possibly-liquidated label.
        if(companyData.optBoolean("isActive"))
        {
            p.add(new JLabel(ClientUtils.getIcon("fugue/tick-circle.png")), new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
            p.add(new JLabel("Действующая организация"), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 5, 0), 0, 0));
        }
        else
        {
            p.add(new JLabel(ClientUtils.getIcon("lock.gif")), new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
            p.add(new JLabel("Возможно ликвидирована"), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 5, 0), 0, 0));
        }
        return p;
    }

    private List<CompanyData> convertToModel(JSONObject data)
    {
        // Without a supervisor object, the director name and position rows get empty received
        // values.
        JSONObject supervisor = Optional.ofNullable(data.optJSONObject("supervisor")).orElse(new JSONObject());

        List<CompanyData> l = new ArrayList<>();
        l.add(new CompanyData(Customer.Keys.NAME, "fullTitle", data.optString("fullTitle"), oldData.optString(Customer.Keys.NAME.key())));
        l.add(new CompanyData(Customer.Keys.INN, "inn", data.optString("inn"), oldData.optString(Customer.Keys.INN.key())));
        l.add(new CompanyData(Customer.Keys.OGRN, "ogrn", data.optString("ogrn"), oldData.optString(Customer.Keys.OGRN.key())));
        l.add(new CompanyData(Customer.Keys.KPP, "kpp", data.optString("kpp"), oldData.optString(Customer.Keys.KPP.key())));
        l.add(new CompanyData(Customer.Keys.U_ADDRESS, "address", data.optString("address"), oldData.optString(Customer.Keys.U_ADDRESS.key())));
        // The legal and postal address rows both take the single "address" field and share the key
        // name, so in the contract payload they write the same entry.
        l.add(new CompanyData(Customer.Keys.P_ADDRESS, "address", data.optString("address"), oldData.optString(Customer.Keys.P_ADDRESS.key())));
        l.add(new CompanyData(Customer.Keys.DIRECTOR_NAME, "supervisor.name", supervisor.optString("name"), oldData.optString(Customer.Keys.DIRECTOR_NAME.key())));
        l.add(new CompanyData(Customer.Keys.DIRECTOR_POSITION, "supervisor.position", supervisor.optString("position"), oldData.optString(Customer.Keys.DIRECTOR_POSITION.key())));

        return l;
    }

    @Override
    public boolean doApply() throws Exception
    {
        List<CompanyData> dataOfTable = tableModel.getRows();
        long selectedParametersForUpdate = dataOfTable.stream().filter(p -> p.needUpdate).count();
        // When nothing is flagged, every row is written, and the prompt asks about all parameters
        // instead of giving a count such as 3.
        String msg = (selectedParametersForUpdate == 0 ? "Обновить все параметры договора" : "Обновить выбранные " + selectedParametersForUpdate + " параметр(ов)?");
        if(ClientUtils.confirm(msg, "Обновление параметров"))
        {
            JSONObject dataForUpdateContractParameters = new JSONObject();
                       // The received bgMapping is passed through unchanged for the
                       // contract-parameter update.
                       dataForUpdateContractParameters.put("bgMapping", getData().get("bgMapping"));
            CustomerService customerService = clientContext.getPort(CustomerService.class, 0);
            int customerId = clientContext.getCustomerId();
            for(CompanyData companyDataModel : dataOfTable)
            {
                if(selectedParametersForUpdate == 0 || companyDataModel.needUpdate)
                {
                    // Only a contract with no customer gets one created here; the local customerId
                    // is then set, so creation happens at most once per apply, and the context
                    // customer is reloaded from the service.
                    if(customerId == 0)
                    {
                        customerId = customerService.customerNewSet(clientContext.getContractId());
                        clientContext.setCustomer(new JSONObject(customerService.customerParameterGet(clientContext.getContractId())));
                    }

                    // кастомер обновлен внутри метода, поэтому нельзя использовать customer вне метода!
                    JSONObject customer = clientContext.getCustomer();
                    String result = customerService.customerParameterUpdate(customerId, companyDataModel.key.key(), companyDataModel.getValue());
                    if(result != null)
                    {
                        // A non-null result replaces the "customer" object in the context customer
                        // JSON fetched on the line above.
                        customer.put("customer", new JSONObject(result).getJSONObject("customer"));
                    }

                    // Keys here are the JSON field names, such as "inn" or "supervisor.name", not
                    // the Customer.Keys names.
                    dataForUpdateContractParameters.put(companyDataModel.keyName, companyDataModel.getValue());
                }
            }

            CustomerParameterProviderService parameterProviderService = clientContext.getPort(CustomerParameterProviderService.class, 0);
            // Sent once after the loop with every written value, or with only bgMapping if no row
            // was written.
            parameterProviderService.updateContractParameters(clientContext.getContractId(), dataForUpdateContractParameters.toString());

            for(final JPanel tab : BGClientBase.getFrame().getTabbedPane().getTabList())
            {
                // Only tabs whose id is "contract_" followed by this contract's id reload their
                // data.
                if(tab instanceof BGTabPanel && ((BGTabPanel)tab).getTabId().equals("contract_"+clientContext.getContractId()))
                {
                    ((BGTabPanel)tab).setData();
                }
            }
            return true;
        }

        // Returned when the user declines the confirmation; nothing is written in that case.
        return false;
    }

    /**
     * Модель таблицы.
     *
     * Колонки:
     *
     * 1. Название параметра
     * 2. Полученное значение
     * 3. Значение из параметров
     * 4. Признак обновления
     */
    private final class CompanyDataTableModel extends BGTableModel<CompanyData>
    {
        public CompanyDataTableModel()
        {
            // The model name is passed to BGTableModel's constructor.
            super("companyDataTable");
        }

        @Override
        protected void initColumns()
        {
            addColumn("Название", 130, 150, 200, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", -1, -1, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Из параметров", -1, -1, -1, "oldValue", false, HorizontalAlignmentTableCellRenderer.LEFT());
            // The update flag column is added without a renderer argument, unlike the three text
            // columns.
            addColumn("Обновить", 80, 80, 80, "needUpdate");
        }

        @Override
        public Object getValue(CompanyData val, int columnIndex) throws Exception
        {
            // The only branch is default, so every column falls through to the base lookup.
            switch(getIdentifier(columnIndex))
            {
                default:
                    return super.getValue(val, columnIndex);
            }
        }
    }

    /**
     * One table row: the Customer.Keys target, the JSON key name, the received and stored values,
     * and whether the row should be written.
     */
    public class CompanyData
    {
        public Customer.Keys key;
        public String        title;
        public String        keyName;
        /** Полученное значение. */
        public String        value;
        /** Значение из параметров. */
        public String        oldValue;
        /** Признак того, что нужно выполнить обновление. */
        public boolean       needUpdate;

        public CompanyData()
        {
        }

        public CompanyData(Customer.Keys key, String keyName, String value, String oldValue)
        {
            this.title = key.description();
            this.key = key;
            this.keyName = keyName;
            this.value = value;
            this.oldValue = oldValue;
            // Received values come from optString, which gives "" for a missing field, so the
            // comparison never sees null. For example, "abc" against "" is flagged, while ""
            // against "" is not.
            this.needUpdate = !value.equals(oldValue);
        }

        public Customer.Keys getKey()
        {
            return key;
        }

        public String getValue()
        {
            return value;
        }

        public String getOldValue()
        {
            return oldValue;
        }

        public String getTitle()
        {
            return title;
        }

        public boolean isNeedUpdate()
        {
            return needUpdate;
        }
    }
}
