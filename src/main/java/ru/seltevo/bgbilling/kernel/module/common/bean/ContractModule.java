/*
 * Bean linking a contract id to a module id, with setters that return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Модуль, подключённый к договору (contract_module).
 */
public class ContractModule
{
    /**
     * Both ids default to 0 until set.
     */
    private int contractId;
    private int moduleId;

    public int getContractId()
    {
        return contractId;
    }

    /**
     * Returns this, so it can be chained with setModuleId.
     */
    public ContractModule setContractId(int contractId)
    {
        this.contractId = contractId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ContractModule setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }
}
