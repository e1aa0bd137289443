/*
 * Holds a tariff that belongs to one contract: id, contract id, a title plus a separate web title
 * and a flag for using the title in web, a tree id, pos, a config string, and two
 * GregorianCalendar values named date1 and date2. All setters store their argument as given and
 * return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.GregorianCalendar;

public class PersonalTariff
{
    private int id;
    private int contractId;
    private String title;
    private String titleWeb;
    /**
     * Independent of titleWeb; the bean only stores the flag and does not choose between title and
     * titleWeb itself.
     */
    private boolean useTitleInWeb;
    private int treeId;
    private int pos;
    private String config;
    /**
     * GregorianCalendar is mutable and kept by reference, so a caller that changes the calendar
     * after setDate1 or setDate2 changes this bean too; both are null until set.
     */
    private GregorianCalendar date1;
    private GregorianCalendar date2;

    public PersonalTariff()
    {
    }

    public int getId()
    {
        return id;
    }

    public PersonalTariff setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public PersonalTariff setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public PersonalTariff setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getTitleWeb()
    {
        return titleWeb;
    }

    public PersonalTariff setTitleWeb( String titleWeb )
    {
        this.titleWeb = titleWeb;
        return this;
    }

    public boolean isUseTitleInWeb()
    {
        return useTitleInWeb;
    }

    public PersonalTariff setUseTitleInWeb( boolean useTitleInWeb )
    {
        this.useTitleInWeb = useTitleInWeb;
        return this;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public PersonalTariff setTreeId( int treeId )
    {
        this.treeId = treeId;
        return this;
    }

    public int getPos()
    {
        return pos;
    }

    public PersonalTariff setPos( int pos )
    {
        this.pos = pos;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public PersonalTariff setConfig( String config )
    {
        this.config = config;
        return this;
    }

    public GregorianCalendar getDate1()
    {
        return date1;
    }

    public PersonalTariff setDate1( GregorianCalendar date1 )
    {
        this.date1 = date1;
        return this;
    }

    public GregorianCalendar getDate2()
    {
        return date2;
    }

    public PersonalTariff setDate2( GregorianCalendar date2 )
    {
        this.date2 = date2;
        return this;
    }

}
