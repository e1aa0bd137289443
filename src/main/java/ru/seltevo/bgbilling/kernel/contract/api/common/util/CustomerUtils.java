/*
 * Extracts e-mail contacts from customer JSON. The static helper walks down the customer, contact
 * and email objects and turns each object entry of the email array into a CustomerContactItem with
 * a name and a value.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactItem;

/**
 * Разбор JSON данных плательщика.
 */
public class CustomerUtils
{
    /**
     * E-mail адреса из контактов плательщика (customer.contact.email); принимает как корневой
     * объект данных, так и объект customer.
     */
    public static List<CustomerContactItem> getContactEmails( JSONObject customer )
    {
        List<CustomerContactItem> result = new ArrayList<>();
        // If a customer key exists but is not an object, optJSONObject gives null and the result
        // stays empty; it does not fall back to the root.
        JSONObject data = customer.has( "customer" ) ? customer.optJSONObject( "customer" ) : customer;
        JSONObject contact = data == null ? null : data.optJSONObject( "contact" );
        JSONArray emails = contact == null ? null : contact.optJSONArray( "email" );
        if( emails != null )
        {
            for( int i = 0; i < emails.length(); i++ )
            {
                // Entries that are not objects are skipped. A missing name or value becomes an
                // empty string through optString.
                JSONObject email = emails.optJSONObject( i );
                if( email != null )
                {
                    result.add( new CustomerContactItem().setName( email.optString( "name" ) ).setValue( email.optString( "value" ) ) );
                }
            }
        }
        return result;
    }
}
