/*
 * Mutable bean for one line of a register, returned by IntegrationService.registerItems. Besides
 * fixed fields it holds an ordered map of extra parameters that extraParametersAsString joins into
 * a single line.
 */
package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class RegisterItem
{
    private int balanceItemId;
    private Date date;
    private String contract;
    private String operationTypeTitle;
    private BigDecimal summa;
    private String balanceItemComment;
    /**
     * A LinkedHashMap keeps insertion order, so the joined string lists keys in the order they
     * were added.
     */
    private Map<String,String> extraParametersMap = new LinkedHashMap<>();

    public int getBalanceItemId()
    {
        return balanceItemId;
    }

    public void setBalanceItemId( int balanceItemId)
    {
        this.balanceItemId = balanceItemId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date)
    {
        this.date = date;
    }

    public String getContract()
    {
        return contract;
    }

    public void setContract( String contract)
    {
        this.contract = contract;
    }

    public String getOperationTypeTitle()
    {
        return operationTypeTitle;
    }

    public void setOperationTypeTitle( String operationTypeTitle)
    {
        this.operationTypeTitle = operationTypeTitle;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }

    public void setSumma( BigDecimal summa)
    {
        this.summa = summa;
    }

    public String getBalanceItemComment()
    {
        return balanceItemComment;
    }

    public void setBalanceItemComment( String balanceItemComment)
    {
        this.balanceItemComment = balanceItemComment;
    }

    public Map<String,String> getExtraParametersMap()
    {
        return extraParametersMap;
    }

    /**
     * Replaces the map outright and accepts null or an unordered map. The order of the joined
     * string then follows that map.
     */
    public void setExtraParametersMap( Map<String,String> extraParametersMap)
    {
        this.extraParametersMap = extraParametersMap;
    }

    /**
     * Дополнительные параметры строкой "ключ=значение; ...".
     */
    public String extraParametersAsString()
    {
        // A null map, possible after setExtraParametersMap(null), gives an empty string instead of
        // failing.
        if( extraParametersMap == null )
        {
            return "";
        }
        // Example: a=1 then b=2 gives "a=1; b=2". An empty map gives "". A null value prints as
        // "null".
        return extraParametersMap.entrySet().stream().map( e -> e.getKey() + "=" + e.getValue() ).collect( Collectors.joining( "; " ) );
    }
}
