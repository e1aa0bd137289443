/*
 * Static helpers around per-contract settings held in ContractModuleConfigDao under string keys,
 * scoped by module id, plus a password check. The save methods all go through saveX, where a null
 * value deletes the key and any other value stores it. The get methods go through getX. Customer
 * address lookup falls back from the module's own key to contact keys of module 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ContractUtils {

    /**
     * Looks for customerAddress in the given module first. If that is blank, it tries module 0's
     * payment.phone and then payment.email. The result can still be blank or null when none is
     * set.
     */
    public static String getCustomerAddress(Connection connection, final int moduleId, final int contractId) throws Exception {

        String customerAddress = null;

        ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(connection, moduleId);

        customerAddress = contractModuleConfigDao.get(contractId, "customerAddress");

        if( Utils.isBlankString(customerAddress) ) {

            contractModuleConfigDao = new ContractModuleConfigDao(connection, 0);

            customerAddress = contractModuleConfigDao.get(contractId, "payment.phone");

            if( Utils.isBlankString(customerAddress) ) {
                customerAddress = contractModuleConfigDao.get(contractId, "payment.email");
            }
        }

        return customerAddress;
    }

    /**
     * Returns null when the password passes and otherwise the message of the first failing check,
     * tested in this order: length, allowed characters, match with the confirmation. For example,
     * with limits of 6 and 10 from the parameter map, "abc" fails on length before its characters
     * are checked.
     */
    public static String checkPassword(ParameterMap parameterMap, String pswd1, String pswd2)
    {
        String error = null;

        int passwordMin = PswdGen.getPasswordLengthMin(parameterMap);
        int passwordMax = PswdGen.getPasswordLengthMax(parameterMap);
        String passwordChars = PswdGen.getPasswordChars(parameterMap);

        if (Utils.isEmptyString(pswd1) || pswd1.length() < passwordMin || pswd1.length() > passwordMax)
        {
            error = "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!";
        }
        else if(!PswdGen.checkChars(pswd1, passwordChars))
        {
            error = "Пароль должен состоять из следующих символов: " + passwordChars;
        }
        else if (pswd1 == null || pswd2 == null || pswd2 != null && !pswd1.equals(pswd2))
        {
            error = "Пароли не совпадают!";
        }
        return error;
    }

    public static String saveCustomerAddress(Connection connection, final int moduleId, final int contractId, String customerAddress) throws Exception {
        return saveX(connection, moduleId, contractId, "customerAddress", customerAddress );
    }

    public static String saveCustomerEmail(Connection connection, final int moduleId, final int contractId, String customerEmail) throws Exception {
        return saveX(connection, moduleId, contractId, "customerEmail" , customerEmail);
    }

    public static String savePaymentEmail(Connection connection, final int moduleId, final int contractId, String paymentEmail) throws Exception {
        return saveX(connection, moduleId, contractId, "payment.email" , paymentEmail);
    }

    public static String savePaymentPhone(Connection connection, final int moduleId, final int contractId, String paymentPhone) throws Exception {
        return saveX(connection, moduleId, contractId, "payment.phone" , paymentPhone);
    }

    /**
     * Returns the value it was given, whether that value was stored or caused the key to be
     * deleted.
     */
    public static String saveX(Connection connection, final int moduleId, final int contractId, String key, String value) throws Exception {

        ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(connection, moduleId);
        if( value == null ) {
            contractModuleConfigDao.delete(contractId, key);
        }else{
            contractModuleConfigDao.update(contractId, key, value);
        }

        return value;
    }

    public static String getPaymentEmail(Connection connection, final int moduleId, final int contractId) throws Exception {
        return getX(connection, moduleId, contractId, "payment.email" );
    }

    public static String getPaymentPhone(Connection connection, final int moduleId, final int contractId) throws Exception {
        return getX(connection, moduleId, contractId, "payment.phone" );
    }

    /**
     * A fresh DAO is created for each call, bound to the given connection and module.
     */
    public static String getX(Connection connection, final int moduleId, final int contractId, String key) throws Exception {

        return new ContractModuleConfigDao(connection, moduleId).get(contractId, key);
    }

}
