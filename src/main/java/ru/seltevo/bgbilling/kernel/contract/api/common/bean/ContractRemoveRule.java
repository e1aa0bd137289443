/*
 * Rule describing which contracts qualify for removal. It holds a kind (balance or time), a time
 * unit and count, a balance threshold, label and status filters, and a date window. The two nested
 * enums turn a stored int back into a constant, but handle bad codes differently: the rule kind
 * yields null, while the time unit falls back to MONTH.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.xml.XmlAdapters;

public class ContractRemoveRule extends IdTitle
{
    private String comment;
    /**
     * Null until set. It is also null when it comes from RemoveRuleType.getType with an unknown
     * code.
     */
    private RemoveRuleType removeRuleType;
    private TypeRuleRemoveByTime typeRuleRemoveByTime;
    /**
     * Number of units of typeRuleRemoveByTime. For example, 3 with MONTH means three months, by
     * the unit names.
     */
    private int timeCount;
    /**
     * No default, unlike Contract.balanceLimit, so the getter returns null until set.
     */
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

    public ContractRemoveRule setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public RemoveRuleType getRemoveRuleType()
    {
        return removeRuleType;
    }

    public ContractRemoveRule setRemoveRuleType( RemoveRuleType removeRuleType )
    {
        this.removeRuleType = removeRuleType;
        return this;
    }

    public TypeRuleRemoveByTime getTypeRuleRemoveByTime()
    {
        return typeRuleRemoveByTime;
    }

    public ContractRemoveRule setTypeRuleRemoveByTime( TypeRuleRemoveByTime typeRuleRemoveByTime )
    {
        this.typeRuleRemoveByTime = typeRuleRemoveByTime;
        return this;
    }

    public int getTimeCount()
    {
        return timeCount;
    }

    public ContractRemoveRule setTimeCount( int timeCount )
    {
        this.timeCount = timeCount;
        return this;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }

    public ContractRemoveRule setBalance( BigDecimal balance )
    {
        this.balance = balance;
        return this;
    }

    public List<Integer> getLabels()
    {
        return labels;
    }

    public ContractRemoveRule setLabels( List<Integer> labels )
    {
        this.labels = labels;
        return this;
    }

    public List<Integer> getStatuses()
    {
        return statuses;
    }

    public ContractRemoveRule setStatuses( List<Integer> statuses )
    {
        this.statuses = statuses;
        return this;
    }

    /**
     * Both date getters use XmlAdapters.LocalDateAdapter, so JAXB converts LocalDate through it.
     * The setters need no annotation.
     */
    @XmlJavaTypeAdapter( XmlAdapters.LocalDateAdapter.class )
    public LocalDate getDateFrom()
    {
        return dateFrom;
    }

    public ContractRemoveRule setDateFrom( LocalDate dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    @XmlJavaTypeAdapter( XmlAdapters.LocalDateAdapter.class )
    public LocalDate getDateTo()
    {
        return dateTo;
    }

    public ContractRemoveRule setDateTo( LocalDate dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * Вид правила; в таблице хранится порядковый номер.
     */
    public enum RemoveRuleType
    {
        BALANCE,
        TIME;

        /**
         * The code is the constant's ordinal. 0 gives BALANCE and 1 gives TIME; 2 or -1 give null,
         * so callers must check the result for null. Each values() call returns a fresh copy of
         * the array.
         */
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

        /**
         * Uses the same ordinal mapping as getType, but an out-of-range code falls back to MONTH.
         * For example, 1 gives DAY, while 7 or -1 give MONTH, so this method never returns null.
         */
        public static TypeRuleRemoveByTime getTypeRule( int code )
        {
            return code >= 0 && code < values().length ? values()[code] : MONTH;
        }
    }
}
