/*
 * One run record of a contract script: GlobalScriptLog's date, title and data, plus the contract
 * id. The overrides only narrow the return types so that chained setters keep returning
 * ContractScriptLog, which lets the log DAO build each row in a single expression.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;

public class ContractScriptLog
    extends GlobalScriptLog
{
    private int contractId;

    public ContractScriptLog()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractScriptLog setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    @Override
    public ContractScriptLog setDate( Date date )
    {
        super.setDate( date );
        return this;
    }

    @Override
    public ContractScriptLog setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public ContractScriptLog setData( String data )
    {
        super.setData( data );
        return this;
    }
}
