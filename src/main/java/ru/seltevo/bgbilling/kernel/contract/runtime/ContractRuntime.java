/*
 * Holds the live state of one contract (status, balance mode, groups value, domain, attached
 * modules and dependent sub-contract ids), which ContractRuntimeMap reloads from the database. The
 * fields are volatile, so a value written by one thread is seen by reads in other threads without
 * taking the lock. The lock only orders the code that wraps its work on the contract in lock() and
 * unlock().
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Оперативные данные договора для обработки событий баланса и статуса: статус, режим баланса,
 * группы, домен, подключённые модули, зависимые субдоговоры. Один объект на договор; lock/unlock
 * упорядочивают обработку событий одного договора.
 */
public class ContractRuntime
{
    public final int contractId;

    /**
     * The thread holding a ReentrantLock may lock it again but must call unlock as many times;
     * unlock from a thread that does not hold it throws IllegalMonitorStateException.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private volatile int status;
    private volatile int balanceMode;
    private volatile long contractGroups;
    private volatile int domainId;
    /**
     * Starts as an empty set, so it is never null even before the first load.
     */
    private volatile Set<Integer> moduleIds = Collections.emptySet();
    private volatile int[] dependSubContractIds;

    public ContractRuntime( int contractId )
    {
        this.contractId = contractId;
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getBalanceMode()
    {
        return balanceMode;
    }

    /**
     * These setters are package-private, unlike setStatus, so only code in this package, such as
     * ContractRuntimeMap, can change these values.
     */
    void setBalanceMode( int balanceMode )
    {
        this.balanceMode = balanceMode;
    }

    public long getContractGroups()
    {
        return contractGroups;
    }

    void setContractGroups( long contractGroups )
    {
        this.contractGroups = contractGroups;
    }

    public int getDomainId()
    {
        return domainId;
    }

    void setDomainId( int domainId )
    {
        this.domainId = domainId;
    }

    public Set<Integer> getModuleIds()
    {
        return moduleIds;
    }

    void setModuleIds( Set<Integer> moduleIds )
    {
        this.moduleIds = moduleIds;
    }

    /**
     * Коды зависимых субдоговоров суперконтракта или null.
     */
    public int[] getDependSubContractIds()
    {
        return dependSubContractIds;
    }

    void setDependSubContractIds( int[] dependSubContractIds )
    {
        this.dependSubContractIds = dependSubContractIds;
    }
}
