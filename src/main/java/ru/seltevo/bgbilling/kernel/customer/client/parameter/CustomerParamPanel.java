/*
 * Shows and edits the current customer's parameters in a GridBagLayout that holds one sub-panel,
 * picked by the personType of the customer JSON in the client context: CustomerParamUPanel for
 * JUR_CUSTOMER, CustomerParamFPanel otherwise. The refresh action builds that sub-panel when the
 * panel is empty and then has it load its values. A CustomerPanelReinitEvent for the same contract
 * empties the panel on the event thread and runs refresh again. Fields and dialogs save through
 * the update methods, and each one writes the server's returned customer object back into the
 * context JSON.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.AbstractBGUPanel;

public class CustomerParamPanel extends BGUPanel implements EventSubscriber<CustomerPanelReinitEvent> {

    /**
     * Set on every refresh from the customer JSON, and set to null when the context has no
     * customer; updateCustomerContact switches on it to pick the sub-panel whose contact fields it
     * repopulates.
     */
    private Customer.CustomerType customerType = Customer.CustomerType.FIZ_CUSTOMER;
    /**
     * Each layout build creates only the sub-panel matching customerType, so the one for the other
     * type may be null here.
     */
    private CustomerParamFPanel customerFParamPanel = null;
    private CustomerParamUPanel customerUParamPanel = null;

    private CustomerService customerService = null;

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        // The panel stays subscribed, so every reinit event for its contract rebuilds it.
        EventBus.subscribe(CustomerPanelReinitEvent.class, this);
    }

    @Override
    public void onEvent(CustomerPanelReinitEvent event) {
        // Events for other contracts are ignored.
        if (event.getContractId() == getContext().getContractId()) {
            // Deferred to the Swing event thread because reinit removes and adds components.
            SwingUtilities.invokeLater(this::reinit);
        }
    }

    private void reinit() {
        // Emptying the panel is what lets the refresh action pass its getComponentCount() == 0
        // check and build a fresh sub-panel for a customer type that may have changed.
        removeAll();
        refresh();

        // Components were swapped, so the layout must be recomputed and redrawn.
        revalidate();
        repaint();
    }

    /**
     * Package-private access to the customer service port, taken from the client context.
     */
    CustomerService getCustomerService() {
        return Optional.ofNullable(customerService)
                .orElse(customerService = getContext().getPort(CustomerService.class));
    }

    /**
     * Команда обновляет значение параметра
     */
    public boolean updateCustomerValue(String fieldKey, String value) {
        try {
            JSONObject customer = getContext().getCustomer();
            // The server answers with a JSON string, and its "customer" object replaces the one
            // stored under "customer" in the context JSON, which setData on the fields later
            // reads.
            customer.put("customer", new JSONObject(getCustomerService().customerParameterUpdate(
                    getContext().getCustomerId(), fieldKey, value))
                .getJSONObject("customer"));

            // Lets the contract tree redraw with the new value.
            EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
            return true;
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return false;
        }
    }

    public void updateCustomerContact(CustomerContactType contactType, JSONArray data) {
        tryCall(() -> {
            JSONObject customer = getContext().getCustomer();
            customer.put("customer", new JSONObject(getCustomerService().customerContactUpdate(
                    getContext().getCustomerId(), contactType, data.toString()))
                .getJSONObject("customer"));

            // Contact fields are reloaded from the updated JSON so the values the server stored
            // show at once; the branch follows the type found at the last refresh.
            switch (customerType) {
                case FIZ_CUSTOMER: customerFParamPanel.contacts.forEach(CustomerParamCommonPanel.CustomerContactField::setData); break;
                case JUR_CUSTOMER: customerUParamPanel.contacts.forEach(CustomerParamCommonPanel.CustomerContactField::setData); break;
            }
        });
    }

    public void updateCustomerBank(JSONArray data) {
        tryCall(() -> {
            JSONObject customer = getContext().getCustomer();
            // Bank data is only stored in the context JSON here and no field is reloaded.
            customer.put("customer", new JSONObject(getCustomerService().customerBankUpdate(
                    getContext().getCustomerId(), data.toString()))
                .getJSONObject("customer"));
        });
    }

    private void refresh() {
        performAction("refresh");
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            tryCall(() -> {
                JSONObject customer = getContext().getCustomer();
                // A missing customer gives a null type, which leads the build below to the
                // CustomerParamFPanel branch.
                customerType = customer != null ? Customer.CustomerType.defineType(customer.optString("personType")) : null;

                // A sub-panel is built only when none is present and a customer is selected, so
                // repeated refreshes reuse the existing one.
                if (getComponentCount() == 0 && getContext().getCustomerId() > 0) {
                    if (customerType == Customer.CustomerType.JUR_CUSTOMER) {
                        add(customerUParamPanel = new CustomerParamUPanel(this), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    } else {
                        add(customerFParamPanel = new CustomerParamFPanel(this), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    }
                }
            });

            // Loading values happens outside tryCall and needs the matching sub-panel; if the type
            // is JUR_CUSTOMER but no CustomerParamUPanel exists, the CustomerParamFPanel is used
            // when present.
            if (getContext().getCustomerId() > 0) {
                if (customerType == Customer.CustomerType.JUR_CUSTOMER && customerUParamPanel != null) {
                    customerUParamPanel.setData();
                } else if (customerFParamPanel != null)
                    customerFParamPanel.setData();
            }
        });
    }
}
