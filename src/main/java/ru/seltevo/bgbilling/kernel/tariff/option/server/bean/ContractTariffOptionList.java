package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet;

/**
 * Список с периодом времени подключения/отключения опции
 */
public final class ContractTariffOptionList extends AbstractPeriodItemSet<ContractTariffOptionList.OptionItem> {
    public static final String TARIFF_REQUEST_KEY = "tariffOptions";

    /**
     * Период подключения опции.
     */
    public static final class OptionItem extends AbstractPeriodItemSet.PeriodItem {
        /**
         * Идентификатор подключения опции.
         */
        public final Integer contractOptionId;

        /**
         * Конструктор.
         */
        public OptionItem(int optionId, int contractOptionId, Date timeFrom, Date timeTo) {
            super(optionId, timeFrom, timeTo);
            this.contractOptionId = contractOptionId;
        }

        /**
         * Конструктор.
         */
        public OptionItem(int optionId, int contractOptionId, long timeFrom, long timeTo) {
            super(optionId, timeFrom, timeTo);
            this.contractOptionId = contractOptionId;
        }

        @Override
        public String toString() {
            return toString(new StringBuilder(160).append("cto: ").append(contractOptionId).append('-')).toString();
        }
    }

    /**
     * Конструктор.
     *
     * @param entryList периоды подключения опций
     */
    public ContractTariffOptionList(final List<OptionItem> entryList) {
        super(OptionItem.class, entryList);

        if (getLogger().isDebugEnabled()) {
            // The second isDebugEnabled check repeats the first one.
            if (getLogger().isDebugEnabled()) {
                StringBuilder sb = new StringBuilder("Create: \n");
                for (OptionItem item : entries) {
                    item.toString(sb.append("\t\tContractTariffOption: ")).append("\n");
                }
                // Cuts the trailing newline. "Create: \n" is never empty, so this cannot go
                // negative.
                sb.setLength(sb.length() - 1);
                getLogger().debug(sb.toString());
            }
        }
    }

    /**
     * Конструктор.
     *
     * @param entries периоды подключения опций
     */
    public ContractTariffOptionList(final OptionItem[] entries) {
        super(OptionItem.class, entries);

        if (getLogger().isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");
            for (final OptionItem item : entries) {
                item.toString(sb.append("\t\tContractTariffOption: ")).append("\n");
            }
            sb.setLength(sb.length() - 1);
            getLogger().debug(sb.toString());
        }
    }

    @Override
    protected boolean containsMillis(final OptionItem i, final long millis) {
        // Both ends are inclusive. timeTo == 0 means no end.
        return i.timeFrom <= millis && (i.timeTo == 0 || millis <= i.timeTo);
    }

    @Override
    protected boolean isCoincide(OptionItem i, OptionItem other) {
        // Two periods coincide when they have the same connection id, option id and start. The end
        // is not compared, so update() can change it.
        return other.contractOptionId.equals(i.contractOptionId) &&
            other.timeFrom == i.timeFrom && other.id == i.id;
    }

    /**
     * Returns 0 when the connection id is not in the list.
     */
    public long getTimeFrom(int contractOptionId) {
        for (int i = 0, size = entries.length; i < size; ++i) {
            OptionItem item = entries[i];
            if (contractOptionId == item.contractOptionId)
                return item.timeFrom;
        }
        return 0;
    }

    /**
     * Maps option id to connection id for periods overlapping [date1, date2]. When one option has
     * several overlapping periods, the later entry wins.
     */
    public Map<Integer, Integer> optionMap(final long date1, final long date2) {
        if (entries.length == 0)
            return Collections.emptyMap();

        Map<Integer, Integer> options = new HashMap<>( 4 );
        // Scratch buffer reused by intersectionAnd to avoid allocation. The method is not
        // reentrant on p, but p is local.
        final long[] p = { 0, 0 };

        OptionItem i;
        for (int j = 0, size = entries.length; j < size; ++j) {
            i = entries[j];
            if (RangeUtils.intersectionAnd(p, i.timeFrom, i.timeTo, date1, date2) != null) {
                options.put(i.id, i.contractOptionId);
            }
        }
        // An empty result returns the shared immutable empty map, so callers must not modify it.
        if (options.size() > 0) {
            return options;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Добавить период подключения опции в список.
     *
     * @param optionId         ID опции.
     * @param contractOptionId ID подключения
     * @param timeFrom         время начала действия
     * @param timeTo           время конца действия
     * @return список с добавленным периодом
     */
    public ContractTariffOptionList add(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.add(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    /**
     * Обновить период подключения опции в списке.
     *
     * @param optionId         ID опции.
     * @param contractOptionId ID подключения
     * @param timeFrom         время начала действия
     * @param timeTo           время конца действия
     * @return список с обновленным периодом
     */
    public ContractTariffOptionList update(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.update(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    /**
     * Удалить период подключения опции из списка.
     *
     * @param optionId         ID опции.
     * @param contractOptionId ID подключения
     * @param timeFrom         время начала действия
     * @param timeTo           время конца действия
     * @return список с удаленным периодом
     */
    public ContractTariffOptionList remove(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.remove(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    /**
     * Получить список периодов подключения опции, пересекающихся с указанным периодом.
     *
     * @param optionId ID опции
     * @param timeFrom время начала действия
     * @param timeTo   время конца действия
     * @return список периодов подключения опции
     */
    public List<OptionItem> list(final int optionId, final long timeFrom, final long timeTo) {
        final long[] p = { 0, 0 };

        // собираем список в переменных, чтобы в случае если будет только один диапазон
        // получить список из одного не создавая ArrayList
        OptionItem oneResult = null;
        List<OptionItem> result = null;

        OptionItem i;
        for (int j = 0, size = entries.length; j < size; ++j) {
            i = entries[j];
            // Matches on option id only. Several connections of the same option can be returned.
            // The result may be immutable.
            if (optionId == i.id && RangeUtils.intersectionAnd(p, i.timeFrom, i.timeTo, timeFrom, timeTo) != null) {
                if (oneResult == null) {
                    oneResult = i;
                } else {
                    if (result == null) {
                        result = new ArrayList<>( 5 );
                        result.add(oneResult);
                    }
                    result.add(i);
                }
            }
        }
        if (result != null)
            return result;
        if (oneResult != null)
            return Collections.singletonList(oneResult);
        else
            return Collections.emptyList();
    }
}
