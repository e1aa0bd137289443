/*
 * Base class for contract-page actions. setContext copies the connection, contract id, request,
 * shared data map and request parameters from an AppsContext into protected fields and makes a new
 * actionMap. A subclass operation then reads parameters through getters that fall back to defaults
 * on missing or malformed values. After the operation, AppsManager stores actionMap in dataMap
 * under the action name. setContext must come before any getter, because they all read
 * requestParamsMap.
 */
package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class AppsAbstractAction extends BGLogger
{
    protected AppsContext context = null;
    protected int contractId = 0;
    protected Connection con = null;
    protected Map<String, Object> dataMap;
    /**
     * Results of this action only. It is replaced on every setContext, so values from an earlier
     * call are not kept.
     */
    protected Map<String, Object> actionMap;

    protected HttpServletRequest request = null;

    protected Map<String, String> requestParamsMap = null;

    public void setContext(AppsContext appsContext)
    {
        context = appsContext;
        con = context.getConnection();
        dataMap = context.getDataMap();
        request = context.getRequest();
        contractId = context.getContractId();
        actionMap = new HashMap<>();

        requestParamsMap = appsContext.getRequestParamsMap();
    }

    public abstract void execute() throws Exception;

    /**
     * Returns null when the parameter is absent.
     */
    public String getParameter(String parameterName)
    {
        return requestParamsMap.get(parameterName);
    }

    public int getIntParameter(String parameterName, int defaultValue)
    {
        return Utils.parseInt(requestParamsMap.get(parameterName), defaultValue);
    }

    /**
     * Получить период из запроса со стандартным именованием полей 'date1' и 'date2'.
     * @return период, соответствующий date1 и date2 
     */
    protected Period getPeriod()
    {
        return getPeriod(null);
    }

    protected Period getPeriod(String pattern)
    {
        Period result = new Period();
        // Either end of the period stays null when its parameter is missing or does not match the
        // pattern.
        if (Utils.isBlankString(pattern))
            pattern = "dd.MM.yyyy";
        result.setDateFrom(getDateParameter("date1", pattern, null));
        result.setDateTo(getDateParameter("date2", pattern, null));
        return result;
    }

    /**
     * Получить {@link BigDecimal} из запроса по имени параметра.
     * @param key имя параметра
     * @param def значение по умолчанию
     */
    public BigDecimal getBigDecimal(final String key, final BigDecimal def)
    {
        BigDecimal result = def;
        try
        {
            final String value = getParameter(key);
            // Trims and turns a decimal comma into a dot, so " 12,50 " gives 12.50. An empty value
            // gives def. Text such as "abc" throws and is caught, so def is returned. A null value
            // ends at def on either branch.
            result = Utils.isEmptyString(value) ? def : new BigDecimal(value.trim().replace(',', '.'));
        }
        catch(Exception e)
        {
            // некорректное число - возвращаем значение по умолчанию
        }
        return result;
    }

    protected final Date getDateParameter(String parameterName, String dateFormat,
            Date defaultValue)
    {
        Date outDate = defaultValue;
        String inDate = requestParamsMap.get( parameterName );

        // Null, empty and the all-zero placeholder "00.00.0000" skip parsing and return
        // defaultValue.
        if( inDate != null && !"".equals( inDate ) && !"00.00.0000".equals( inDate ) )
            try
            {
                // A new formatter per call avoids sharing SimpleDateFormat, which is not
                // thread-safe.
                SimpleDateFormat format = new SimpleDateFormat( dateFormat );

                outDate = new Date( format.parse( inDate ).getTime() );
            }
            catch( Exception e )
            {
                // дата не соответствует шаблону - возвращаем значение по умолчанию
            }

        return outDate;
    }

    protected boolean getBoolean(String name, boolean defaultValue)
    {
        return Utils.parseBoolean(requestParamsMap.get(name), defaultValue);
    }

    /**
     * Предпринимает попытку получить модуль 'moduleId' для договора 'contractId'.
     * @throws BGMessageException если модуль не доступен для заданного договора
     */
    protected void checkModuleOnContract( int moduleId, String failText )
        throws SQLException, BGMessageException
    {
        // Loads the module set for the context's contract and throws with failText when moduleId
        // is not in it.
        if (!new ContractModuleDao(con).getContractModuleSet(contractId).contains(moduleId))
            throw new BGMessageException(failText);
    }

}
