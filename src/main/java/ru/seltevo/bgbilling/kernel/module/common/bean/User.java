/*
 * Holds one billing user's account data: login, name, email, description, password, status,
 * contract links, config, password flags, menu and role. Status is a plain int checked against two
 * constants, and getStatusString turns it into display text. Only setName returns this for
 * chaining; every other setter is void. The two-argument constructor fills id and title and takes
 * the login from the title, while the no-argument one leaves every field at its default.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.Calendar;

import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь биллинга (таблица user).
 */
public class User
    extends IdTitle
{
    /** Статус: 0 - активен, 1 - заблокирован. */
    public static final int STATUS_ACTIVE = 0;
    /**
     * getStatusString compares only with STATUS_ACTIVE, so 1 and any other non-zero value all read
     * as locked.
     */
    public static final int STATUS_LOCKED = 1;

    private String login;
    private String name;
    private String email;
    private String description;
    /**
     * Stored and returned exactly as given; nothing in this class hashes or checks it.
     */
    private String password;
    private int status;
    /**
     * Calendar is mutable and is stored and returned by reference, so changes made through the
     * getter alter this user.
     */
    private Calendar date;
    private int contractPid;
    private int contractCid;
    private String config;
    private boolean needChangePassword;
    private boolean disableSavePassword;
    private int menuId;
    private int roleId;

    public User()
    {
    }

    /**
     * Example: new User(5, "admin") gives id 5, title and login admin, and a non-null empty
     * config, whereas the no-argument constructor leaves config null.
     */
    public User(int id, String title)
    {
        super(id, title);
        this.login = title;
        this.config = "";
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getName()
    {
        return name;
    }

    public User setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getStatusString()
    {
        return status == STATUS_ACTIVE ? "Активен" : "Заблокирован";
    }

    public Calendar getDate()
    {
        return date;
    }

    public void setDate(Calendar date)
    {
        this.date = date;
    }

    public int getContractPid()
    {
        return contractPid;
    }

    public void setContractPid(int contractPid)
    {
        this.contractPid = contractPid;
    }

    public int getContractCid()
    {
        return contractCid;
    }

    public void setContractCid(int contractCid)
    {
        this.contractCid = contractCid;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig(String config)
    {
        this.config = config;
    }

    public boolean isNeedChangePassword()
    {
        return needChangePassword;
    }

    public void setNeedChangePassword(boolean needChangePassword)
    {
        this.needChangePassword = needChangePassword;
    }

    public boolean isDisableSavePassword()
    {
        return disableSavePassword;
    }

    public void setDisableSavePassword(boolean disableSavePassword)
    {
        this.disableSavePassword = disableSavePassword;
    }

    public int getMenuId()
    {
        return menuId;
    }

    public void setMenuId(int menuId)
    {
        this.menuId = menuId;
    }

    public int getRoleId()
    {
        return roleId;
    }

    public void setRoleId(int roleId)
    {
        this.roleId = roleId;
    }
}
