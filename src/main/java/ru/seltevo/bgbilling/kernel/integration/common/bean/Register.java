package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.common.model.Id;

/**
 * Mutable bean for one loaded register, returned in pages by
 * IntegrationService.searchRegistersRowList. Every field is null or 0 until its setter is called.
 */
public class Register extends Id
{
    private Date date;
    private String patternTitle;
    private String title;
    private String status;
    /**
     * stringsCount and errorCount are plain ints with no check that errorCount stays within
     * stringsCount.
     */
    private int stringsCount;
    private int errorCount;
    /**
     * BigDecimal that stays null until set. A register with no sum reads as null, not zero.
     */
    private BigDecimal summ;

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date)
    {
        this.date = date;
    }

    public String getPatternTitle()
    {
        return patternTitle;
    }

    public void setPatternTitle( String patternTitle)
    {
        this.patternTitle = patternTitle;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status)
    {
        this.status = status;
    }

    public int getStringsCount()
    {
        return stringsCount;
    }

    public void setStringsCount( int stringsCount)
    {
        this.stringsCount = stringsCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount( int errorCount)
    {
        this.errorCount = errorCount;
    }

    public BigDecimal getSumm()
    {
        return summ;
    }

    public void setSumm( BigDecimal summ)
    {
        this.summ = summ;
    }
}
