/*
 * Checks the hierarchy flags that Contract derives from superContractId and balanceSubMode. A
 * value of -1 marks a super contract. A positive id with mode 0 marks a dependent sub-contract,
 * while mode 1 does not. A value of 0 is not a sub-contract.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Иерархия договоров: суперконтракт - scid -1, субдоговор - scid &gt; 0, зависимый - режим 0.
 */
public class ContractTest
{
    @Test
    public void hierarchyFlags()
    {
        assertTrue( new Contract().setSuperContractId( -1 ).isSuper() );
        assertTrue( new Contract().setSuperContractId( 5 ).setBalanceSubMode( 0 ).isDependSub() );
        assertFalse( new Contract().setSuperContractId( 5 ).setBalanceSubMode( 1 ).isDependSub() );
        assertFalse( new Contract().setSuperContractId( 0 ).isSub() );
    }
}
