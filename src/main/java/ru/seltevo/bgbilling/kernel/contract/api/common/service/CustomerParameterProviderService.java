package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Заполнение данных плательщика из внешних источников по ИНН/ОГРН.
 */
@WebService
public interface CustomerParameterProviderService
{
    /**
     * Названия настроенных источников.
     */
    List<String> getParametersSearchImplementation()
        throws BGException;

    /**
     * Сведения о компании (JSON) по ИНН (10 цифр) или ОГРН (13 цифр); source - название источника
     * или null для первого настроенного. Ключ bgMapping - поле сведений - код параметра договора
     * из конфигурации (customer.parameter.provider.&lt;поле&gt;.pid).
     */
    String searchParameters( @WebParam(name = "input") String input, @WebParam(name = "source") String source )
        throws BGException;

    /**
     * Записывает полученные сведения (JSON: поле источника - значение) в текстовые параметры
     * договора, сопоставленные полям в bgMapping из ответа searchParameters.
     */
    void updateContractParameters( @WebParam(name = "contractId") int contractId, @WebParam(name = "data") String data )
        throws BGException;
}
