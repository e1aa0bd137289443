package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import org.json.JSONObject;

/**
 * Источник сведений о плательщике по ИНН или ОГРН.
 */
public interface CustomerParameterProvider
{
    /**
     * Lookup by INN. The JSON layout and the result for an unknown number are up to each
     * implementation.
     */
    JSONObject searchDataByINN( String inn )
        throws Exception;

    /**
     * Lookup by OGRN, with the same contract as searchDataByINN.
     */
    JSONObject searchDataByOGRN( String ogrn )
        throws Exception;

    /**
     * Название источника для выбора в интерфейсе.
     */
    String getGuiTitle();

    /**
     * Источник настроен и может использоваться.
     */
    boolean checkSourceCondition()
        throws Exception;
}
