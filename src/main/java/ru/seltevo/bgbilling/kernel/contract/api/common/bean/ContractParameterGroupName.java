/*
 * Id and title pair naming a contract parameter group. Its two overrides only narrow return types
 * so that setId and setTitle chain.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

public class ContractParameterGroupName extends IdTitle
{

    public ContractParameterGroupName()
    {
    }

    @Override
    public ContractParameterGroupName setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractParameterGroupName setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

}
