/*
 * Composite key of contract, cost type and service for maps that accumulate usage detail.
 * TariffDetailValue extends it, so a value can serve as its own map key.
 */
package seltevo.billing.server.tariff.detail;

/** Ключ для хранения данных о объеме предоставленных услуг. */
public class TariffDetailKey {

    private final int contractId;
    /** Идентификатор типа стоимости. */
    public final int typeId;
    /** Идентификатор учетной услуги. */
    public final int serviceId;

    public TariffDetailKey(final int contractId, final int typeId, final int serviceId) {
        this.contractId = contractId;
        this.typeId = typeId;
        this.serviceId = serviceId;
    }

    @Override
    public final int hashCode() {
        // Example for key (1, 2, 3): 31+1=32, then 32*31+2=994, then 994*31+3=30817.
        int result = 31 + contractId;
        result = 31 * result + typeId;
        result = 31 * result + serviceId;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Only the three key fields are compared, so a plain key finds a stored TariffDetailValue
        // whose amount and cost differ.
        TariffDetailKey other = (TariffDetailKey) obj;
        return contractId == other.contractId
                && typeId == other.typeId
                && serviceId == other.serviceId;
    }

    public int getContractId() {
        return contractId;
    }
}
