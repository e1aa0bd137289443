/*
 * Form for a private-person payer: surname, first name, patronymic and birthday fields, then phone
 * and e-mail rows. The base panel lays them out in the order they are added.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

/**
 * Параметры плательщика - физического лица.
 */
public class CustomerParamFPanel extends CustomerParamCommonPanel {

    public CustomerParamFPanel(CustomerParamPanel customerParamPanel) {
        super(customerParamPanel);

        addField(new CustomerParamTextField(Customer.Keys.LAST_NAME, 30, null, customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.FIRST_NAME, 30, null, customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.MIDDLE_NAME, 30, null, customerParamPanel));
        // The pattern matches an empty string or a date written as dd.mm.yyyy, for example
        // 01.02.1990.
        addField(new CustomerParamTextField(Customer.Keys.BIRTHDAY, 10, "(\\d{2}\\.\\d{2}\\.\\d{4})?", customerParamPanel));
        addContact(CustomerContactType.PHONE, "Телефоны");
        addContact(CustomerContactType.EMAIL, "E-mail");
    }
}
