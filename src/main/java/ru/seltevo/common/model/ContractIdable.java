package ru.seltevo.common.model;

/**
 * Объект, относящийся к договору.
 */
public interface ContractIdable
{
    /**
     * The code of the contract this object belongs to.
     */
    public int getContractId();
}
