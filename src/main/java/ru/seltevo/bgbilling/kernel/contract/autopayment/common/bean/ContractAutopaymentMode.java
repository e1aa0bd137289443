/*
 * Abstract type for an autopayment mode a contract may use, together with its limits. Such values
 * are returned over the web service as a list and accepted back for checking. The two nested
 * subclasses carry the data of the periodic mode and of the balance-based mode, and getMode()
 * tells which one applies. The classes only hold values and enforce none of the limits they carry.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;

/**
 * Доступный договору режим автоплатежа с его ограничениями.
 */
@XmlSeeAlso({ ContractAutopaymentMode.ContractAutopaymentModePeriodic.class, ContractAutopaymentMode.ContractAutopaymentModeAuto.class })
public abstract class ContractAutopaymentMode
{
    // This is the only member the two subclasses share, and it is how a holder of the abstract
    // type learns which fields apply.
    public abstract AutopaymentMode getMode();

    /**
     * Периодический автоплатёж (еженедельно или ежемесячно): день, сумма и её пределы.
     */
    public static class ContractAutopaymentModePeriodic
        extends ContractAutopaymentMode
    {
        /**
         * Unlike the Auto subclass, the mode here is a settable field, so one class covers both
         * weekly and monthly; until it is set, getMode() returns null.
         */
        private AutopaymentMode mode;
        /**
         * No range is enforced on day here; how it is read within a week or a month is left to the
         * code that uses it.
         */
        private int day;
        /**
         * sumMin and sumMax bound sum only as data; nothing in this class compares the three
         * values.
         */
        private BigDecimal sum;
        private BigDecimal sumMin;
        private BigDecimal sumMax;

        @Override
        public AutopaymentMode getMode()
        {
            return mode;
        }

        public ContractAutopaymentModePeriodic setMode( AutopaymentMode mode )
        {
            this.mode = mode;
            return this;
        }

        public int getDay()
        {
            return day;
        }

        public ContractAutopaymentModePeriodic setDay( int day )
        {
            this.day = day;
            return this;
        }

        public BigDecimal getSum()
        {
            return sum;
        }

        public ContractAutopaymentModePeriodic setSum( BigDecimal sum )
        {
            this.sum = sum;
            return this;
        }

        public BigDecimal getSumMin()
        {
            return sumMin;
        }

        public ContractAutopaymentModePeriodic setSumMin( BigDecimal sumMin )
        {
            this.sumMin = sumMin;
            return this;
        }

        public BigDecimal getSumMax()
        {
            return sumMax;
        }

        public ContractAutopaymentModePeriodic setSumMax( BigDecimal sumMax )
        {
            this.sumMax = sumMax;
            return this;
        }
    }

    /**
     * Автоплатёж по балансу: суммы за день, неделю и месяц и их пределы.
     */
    public static class ContractAutopaymentModeAuto
        extends ContractAutopaymentMode
    {
        /**
         * Each period has a sum and a maximum for that sum; all six are independent BigDecimals
         * that start as null and are not checked against each other here.
         */
        private BigDecimal daySum;
        private BigDecimal daySumMax;
        private BigDecimal weekSum;
        private BigDecimal weekSumMax;
        private BigDecimal monthSum;
        private BigDecimal monthSumMax;

        /**
         * Fixed to AUTO and not backed by a field, so there is no setter and the mode cannot
         * disagree with the class.
         */
        @Override
        public AutopaymentMode getMode()
        {
            return AutopaymentMode.AUTO;
        }

        public BigDecimal getDaySum()
        {
            return daySum;
        }

        public ContractAutopaymentModeAuto setDaySum( BigDecimal daySum )
        {
            this.daySum = daySum;
            return this;
        }

        public BigDecimal getDaySumMax()
        {
            return daySumMax;
        }

        public ContractAutopaymentModeAuto setDaySumMax( BigDecimal daySumMax )
        {
            this.daySumMax = daySumMax;
            return this;
        }

        public BigDecimal getWeekSum()
        {
            return weekSum;
        }

        public ContractAutopaymentModeAuto setWeekSum( BigDecimal weekSum )
        {
            this.weekSum = weekSum;
            return this;
        }

        public BigDecimal getWeekSumMax()
        {
            return weekSumMax;
        }

        public ContractAutopaymentModeAuto setWeekSumMax( BigDecimal weekSumMax )
        {
            this.weekSumMax = weekSumMax;
            return this;
        }

        public BigDecimal getMonthSum()
        {
            return monthSum;
        }

        public ContractAutopaymentModeAuto setMonthSum( BigDecimal monthSum )
        {
            this.monthSum = monthSum;
            return this;
        }

        public BigDecimal getMonthSumMax()
        {
            return monthSumMax;
        }

        public ContractAutopaymentModeAuto setMonthSumMax( BigDecimal monthSumMax )
        {
            this.monthSumMax = monthSumMax;
            return this;
        }
    }
}
