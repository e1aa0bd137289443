/*
 * Serves the customer web service. Each method builds a CustomerDao on the current connection
 * inside tryReturn or tryCall and delegates to it. The update and add calls also pass userId.
 * customerParameterGet finds the customer linked to a contract at the moment of the call and
 * merges the link data into that customer's stored JSON. customerNewSet creates a customer typed
 * by the contract's person type and links the contract to it. The field, contact and bank update
 * methods return whatever the DAO returns.
 */
package ru.seltevo.bgbilling.kernel.customer.server.service;

import jakarta.jws.WebService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService")
public class CustomerServiceImpl
    extends AbstractService
    implements CustomerService
{
    @Override
    public String customerParameterGet( int contractId )
        throws BGException
    {
        return tryReturn( () -> {
            CustomerDao customerDao = new CustomerDao( getConnection() );
            // The link is looked up for LocalDateTime.now(), so only a link valid at the moment of
            // the call is found.
            Optional<CustomerLink> link = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
            if( !link.isPresent() )
            {
                // With no linked customer, the result is an empty JSON object, "{}", and no
                // exception is thrown.
                return new JSONObject().toString();
            }
            int customerId = link.get().getCustomerId();
            Customer customer = customerDao.getCustomer( customerId );
            // The stored data is parsed as JSON text. A missing "customer" object is created and
            // attached first, so id and account can always be added to it.
            JSONObject data = new JSONObject( customer.getData() );
            JSONObject object = data.optJSONObject( "customer" );
            if( object == null )
            {
                object = new JSONObject();
                data.put( "customer", object );
            }
            // id and account come from the link and overwrite any stored keys of the same name.
            // For example, stored {"customer":{"account":1}} with a link whose account is 2
            // returns account 2.
            object.put( "id", customerId );
            object.put( "account", link.get().getCustomerAccount() );
            // personType is written at the top level, beside the customer object, not inside it.
            data.put( "personType", customer.getCustomerType().getType() );
            return data.toString();
        } );
    }

    @Override
    public int customerNewSet( int contractId )
        throws BGException
    {
        return tryReturn( () -> {
            Contract contract = getContract( contractId );
            if( contract == null )
            {
                // An unknown contract id is rejected before any customer is created.
                throw new BGIllegalArgumentException();
            }
            CustomerDao customerDao = new CustomerDao( getConnection() );
            // A person type of 1 selects JUR_CUSTOMER. Every other value, including 0, selects
            // FIZ_CUSTOMER.
            Customer.CustomerType type = contract.getPersonType() == 1 ? Customer.CustomerType.JUR_CUSTOMER : Customer.CustomerType.FIZ_CUSTOMER;
            int customerId = customerDao.getNewCustomerId( type );
            // The new customer is linked from the current moment, so a later customerParameterGet
            // for this contract finds it.
            customerDao.setCustomerLink( contractId, customerId, LocalDateTime.now() );
            return customerId;
        } );
    }

    @Override
    public String customerParameterUpdate( int customerId, String fieldKey, String value )
        throws BGException
    {
        return tryReturn( () -> new CustomerDao( getConnection() ).updateCustomerFieldValue( customerId, fieldKey, value, userId ) );
    }

    @Override
    public String customerParameterLog( int customerId, String fieldKey )
        throws BGException
    {
        // The DAO's third argument is always 0 from this endpoint.
        return tryReturn( () -> new CustomerDao( getConnection() ).getCustomerParameterHistory( customerId, fieldKey, 0 ) );
    }

    @Override
    public String customerContactUpdate( int customerId, CustomerContactType contactType, String value )
        throws BGException
    {
        return tryReturn( () -> new CustomerDao( getConnection() ).updateCustomerContact( customerId, contactType, value, userId ) );
    }

    @Override
    public String customerBankUpdate( int customerId, String value )
        throws BGException
    {
        return tryReturn( () -> new CustomerDao( getConnection() ).updateCustomerBank( customerId, value, userId ) );
    }

    @Override
    public List<CustomerAccount> customerAccounts( int customerId )
        throws BGException
    {
        return tryReturn( () -> new CustomerDao( getConnection() ).customerAccounts( customerId ) );
    }

    @Override
    public CustomerAccount customerAccountAdd( int customerId, long account )
        throws BGException
    {
        return tryReturn( () -> new CustomerDao( getConnection() ).customerAccountAdd( customerId, account, userId ) );
    }

    @Override
    public void customerAccountDelete( int customerId, long account )
        throws BGException
    {
        // Deleting an account passes no userId, unlike customerAccountAdd.
        tryCall( () -> new CustomerDao( getConnection() ).customerAccountDelete( customerId, account ) );
    }

    @Override
    public void customerAccountSet( int customerId, int contractId, long account )
        throws BGException
    {
        // Linking a contract to an account likewise passes no userId.
        tryCall( () -> new CustomerDao( getConnection() ).customerAccountSet( customerId, contractId, account ) );
    }
}
