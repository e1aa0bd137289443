/*
 * Web service contract for register files: list registers of a type over a Period, list load
 * patterns, load raw data under a pattern, read a register's lines, then process, roll back or
 * delete it. Each operation declares BGException.
 */
package ru.seltevo.bgbilling.kernel.integration.common.service;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Загрузка реестров платежей (type 0) и расходов (type 1).
 */
@WebService
public interface IntegrationService
{
    public SearchResult<Register> searchRegistersRowList( @WebParam(name = "type") int type, @WebParam(name = "period") Period period ) throws BGException;

    public List<KeyValue> getLoadPatternList( @WebParam(name = "type") int type ) throws BGException;

    /**
     * The register content arrives as a String in data, together with pattern id, type, date and
     * title.
     */
    public int loadRegister( @WebParam(name = "patternId") String patternId, @WebParam(name = "type") int type, @WebParam(name = "data") String data,
                             @WebParam(name = "date") Date date, @WebParam(name = "title") String title ) throws BGException;

    /**
     * Takes only registerId, while process, rollback and delete also need the type.
     */
    public Result<RegisterItem> registerItems( @WebParam(name = "registerId") int registerId ) throws BGException;

    /**
     * processRegister, rollbackRegister and deleteRegister share the same two parameters and
     * return nothing.
     */
    public void processRegister( @WebParam(name = "type") int type, @WebParam(name = "registerId") int registerId ) throws BGException;

    public void rollbackRegister( @WebParam(name = "type") int type, @WebParam(name = "registerId") int registerId ) throws BGException;

    public void deleteRegister( @WebParam(name = "type") int type, @WebParam(name = "registerId") int registerId ) throws BGException;
}
