/*
 * Adds a mutable amount and cost to a detail key; equality and hash come only from contract, type
 * and service. Values marked not summable are kept as first set and are written in the second
 * flush pass.
 */
package seltevo.billing.server.tariff.detail;

public class TariffDetailValue extends TariffDetailKey {

    public long amount;
    public double cost;
    /** false - значение типа стоимости с учётом на весь диапазон, такие значения
     * не суммируются. */
    public final boolean notRangeAll;

    /**
     * Starts at zero amount and cost and is marked summable, ready to accumulate.
     */
    public TariffDetailValue(final int contractId, final int typeId, final int serviceId) {
        super(contractId, typeId, serviceId);
        notRangeAll = true;
    }

    public TariffDetailValue(final int contractId, final int typeId, final int serviceId, final long amount, final double cost) {
        super(contractId, typeId, serviceId);
        this.amount = amount;
        this.cost = cost;
        this.notRangeAll = true;
    }

    /**
     * Passing false marks a range-take-all value that later merges leave unchanged.
     */
    public TariffDetailValue(final int contractId, final int typeId, final int serviceId, final long amount, final double cost, final boolean notRangeAll) {
        super(contractId, typeId, serviceId);
        this.amount = amount;
        this.cost = cost;
        this.notRangeAll = notRangeAll;
    }
}
