package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;

import ru.seltevo.common.Utils;

/**
 * Интерфейс для работы с параметрами модуля, привязанными к договору.
 */
public class ContractModuleConfigDao
    extends AbstractContractConfig
{
    public ContractModuleConfigDao(Connection con, int moduleId)
    {
        super(TABLE_CONTRACT_MODULE_CONFIG, con, moduleId);
    }

    /**
     * Поиск почтового адреса для отправки платежного документа по договору.
     */
    public static String getPaymentEmail(final Connection con, final int moduleId, final int contractId) throws Exception
    {
        // зависимость от модуля
        ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
        // сначала проверяем наличие адреса на уровне договора
        String result = Utils.normalizeEmail(contractModuleConfigDao.get(contractId, "customerEmail"));
        if (Utils.notBlankString(result))
        {
            return result;
        }
        else
        {
            // затем в контактной информаци, если там адрес
            result = contractModuleConfigDao.get(contractId, "customerAddress");
            if (Utils.notBlankString(result) && result.contains("@"))
            {
                result = Utils.normalizeEmail(result);
                if (Utils.notBlankString(result))
                    return result;
            }
        }

        // в глобальных настройках
        contractModuleConfigDao = new ContractModuleConfigDao(con, 0);
        result = Utils.normalizeEmail(contractModuleConfigDao.get(contractId, "payment.email"));
        if (Utils.notBlankString(result))
            return result;

        return "";
    }

    /**
     * Поиск номера телефона для отправки платежного документа по договору.
     */
    public static String getPaymentPhone(final Connection con, final int moduleId, final int contractId) throws Exception
    {
        // зависимость от модуля
        ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
        // проверяем в контактной информаци
        String result = contractModuleConfigDao.get(contractId, "customerAddress");
        if (Utils.notBlankString(result) && ! result.contains("@"))
        {
            result = Utils.normalizePhone(result);
            if (Utils.notBlankString(result))
                return result;
        }

        // в глобальных настройках
        contractModuleConfigDao = new ContractModuleConfigDao(con, 0);
        result = Utils.normalizePhone(contractModuleConfigDao.get(contractId, "payment.phone"));
        if (Utils.notBlankString(result))
            return result;

        return "";
    }

    /**
     * Поиск почтового адреса / номера телефона для отправки платежного документа по договору.
     */
    public static String getPaymentCheckAddress(Connection con, int moduleId, int contractId) throws Exception
    {
        // зависимость от модуля
        ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
        // сначала проверяем наличие адреса на уровне договора
        String result = Utils.normalizeEmail(contractModuleConfigDao.get(contractId, "customerEmail"));
        if (Utils.notBlankString(result) && result.contains("@"))
        {
            return result;
        }
        else
        {
            // затем в контактной информаци
            result = contractModuleConfigDao.get(contractId, "customerAddress");
            if (Utils.notBlankString(result))
            {
                if (result.contains("@"))
                    result = Utils.normalizeEmail(result);
                else
                    result = Utils.normalizePhone(result);
                if (Utils.notBlankString(result))
                    return result;
            }
        }

        // в глобальных настройках
        contractModuleConfigDao = new ContractModuleConfigDao(con, 0);
        result = Utils.normalizeEmail(contractModuleConfigDao.get(contractId, "payment.email"));
        if (Utils.notBlankString(result))
        {
            return result;
        }
        else
        {
            result = Utils.normalizePhone(contractModuleConfigDao.get(contractId, "payment.phone"));
            if (Utils.notBlankString(result))
                return result;
        }

        return "";
    }
}
