package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * This is a SOAP web service, and the WebParam names are part of the wire contract.
 */
@WebService
public interface PhoneService
{
    /**
     * Карта стоимости (или ветка кода code) в текстовом виде: код, название, цена, комментарий.
     */
    String exportCostMap( @WebParam(name = "costMapId") int costMapId, @WebParam(name = "code") String code )
        throws BGException;
}
