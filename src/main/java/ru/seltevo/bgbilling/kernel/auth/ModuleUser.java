/*
 * Plain holder for the contract found for a module login, with its title and the login's password;
 * each setter returns this, so calls can be chained while the object is built.
 */
package ru.seltevo.bgbilling.kernel.auth;

/**
 * Пользователь модуля: договор и пароль его логина.
 */
public class ModuleUser
{
    private int contractId;
    private String contractTitle;
    private String password;

    public int getContractId()
    {
        return contractId;
    }

    public ModuleUser setContractId(int contractId)
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public ModuleUser setContractTitle(String contractTitle)
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public ModuleUser setPassword(String password)
    {
        this.password = password;
        return this;
    }
}
