package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

public class ContractRemoveRule extends IdTitle
{
    private String comment;
    private RemoveRuleType removeRuleType;
    private TypeRuleRemoveByTime typeRuleRemoveByTime;
    private int timeCount;
    private BigDecimal balance;
    private List<Integer> labels;
    private List<Integer> statuses;
    private LocalDate dateFrom;
    private LocalDate dateTo;

    public ContractRemoveRule()
    {
    }

    @Override
    public ContractRemoveRule setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractRemoveRule setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public RemoveRuleType getRemoveRuleType()
    {
        return removeRuleType;
    }

    public void setRemoveRuleType( RemoveRuleType removeRuleType )
    {
        this.removeRuleType = removeRuleType;
    }

    public TypeRuleRemoveByTime getTypeRuleRemoveByTime()
    {
        return typeRuleRemoveByTime;
    }

    public void setTypeRuleRemoveByTime( TypeRuleRemoveByTime typeRuleRemoveByTime )
    {
        this.typeRuleRemoveByTime = typeRuleRemoveByTime;
    }

    public int getTimeCount()
    {
        return timeCount;
    }

    public void setTimeCount( int timeCount )
    {
        this.timeCount = timeCount;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }

    public void setBalance( BigDecimal balance )
    {
        this.balance = balance;
    }

    public List<Integer> getLabels()
    {
        return labels;
    }

    public void setLabels( List<Integer> labels )
    {
        this.labels = labels;
    }

    public List<Integer> getStatuses()
    {
        return statuses;
    }

    public void setStatuses( List<Integer> statuses )
    {
        this.statuses = statuses;
    }

    public LocalDate getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( LocalDate dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public LocalDate getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( LocalDate dateTo )
    {
        this.dateTo = dateTo;
    }

    /**
     * Вид правила; в таблице хранится порядковый номер.
     */
    public enum RemoveRuleType
    {
        BALANCE,
        TIME;

        public static RemoveRuleType getType( int code )
        {
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }

    /**
     * Единица отсчёта времени для правила; в таблице хранится порядковый номер.
     */
    public enum TypeRuleRemoveByTime
    {
        MONTH,
        DAY;

        public static TypeRuleRemoveByTime getTypeRule( int code )
        {
            return code >= 0 && code < values().length ? values()[code] : MONTH;
        }
    }
}
