/*
 * Pairs one tariff variable with the list of its values. Because setTariffVar returns this, a
 * holder can be created and filled in one chain.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;

/**
 * Переменная тарифного плана со всеми её значениями по периодам, для расчётов в памяти.
 */
public class TariffVarRuntime
{
    private TariffVar tariffVar;
    /**
     * The list is created once and getValues returns it directly, so callers add values into this
     * list rather than replacing it.
     */
    private final List<TariffVarValue> values = new ArrayList<>();

    public TariffVar getTariffVar()
    {
        return tariffVar;
    }

    public TariffVarRuntime setTariffVar( TariffVar tariffVar )
    {
        this.tariffVar = tariffVar;
        return this;
    }

    public List<TariffVarValue> getValues()
    {
        return values;
    }
}
