/*
 * Holds one configured search rule: module, parameter id, position, conversion patterns,
 * comparison regime, groups, title pattern and the period-check flag. findContract normalises the
 * input with the patterns, appends a step to a shared report, and delegates to the
 * SearchContractModule. The module reads the rule back through the getters while building its SQL.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;

/**
 * The class is final and its constructor is protected, so instances can only be created from this
 * package.
 */
public final class SearchContract
{
    public static final int MAX_RESULT = 10;

    protected static final int REGIME_OFF = 0;
    protected static final int REGIME_NORMAL = 1;
    protected static final int REGIME_LIKE = 2;
    protected static final int REGIME_REGEXP = 3;

    // идентификатор модуля
    private final int moduleId;
    // параметр для поиска
    private final int pid;
    private final SearchContractModule search;
    // приведение данных для поиска к нужному виду
    private final SearchConvertPattern[] pattern;
    // вид сравнения
    private final int regime;
    // позиция параметра для поиска в настройке
    public final int pos;
    // идентификаторы групп контрактов
    private final long groups;
    private final String patternTitle;
    // выбор только действующих контрактов
    private final boolean contractPeriodCheck;

    protected SearchContract(
            SearchContractModule search,
            int moduleId,
            int pid,
            int pos,
            SearchConvertPattern[] pattern,
            final int regime,
            long groups,
            final String patternTitle,
            final boolean contractPeriodCheck)
    {
        this.search = search;
        this.moduleId = moduleId;
        this.pid = pid;
        this.pos = pos;
        this.pattern = pattern;
        this.regime = regime;
        this.groups = groups;
        this.patternTitle = patternTitle;
        this.contractPeriodCheck = contractPeriodCheck;
    }

    public final List<Contract> findContract(final Connection con, final String param, final Calendar date,
            final StringBuilder report)
    {
        // Without patterns the raw parameter is searched exactly as typed.
        final String searchParamValue = pattern == null ? param : SearchConvertPattern.convert(param, pattern);

        // Successive rules share one report, with entries separated by ';'. Both report and date
        // must be non-null, since both are dereferenced here.
        if (report.length() > 0)
            report.append(";");
        report.append("поз. "+pos+" искомое значение "+searchParamValue+" дата "+TimeUtils.formatDate(date));

        // The module receives this rule itself, so it can read mid, pid, regime, groups and the
        // title pattern.
        return search.findContracts(con, this, searchParamValue, date.getTime());
    }

    @Override
    public String toString()
    {
        // A null module prints an empty mode instead of failing.
        return "\nmode="+(search!=null ? search.getName() : "")
            +"\nmid="+moduleId
            +"\npid="+pid
            +"\ngroups="+groups
            +"\nregime="+regime
            +"\nreplace="+SearchConvertPattern.toString(pattern);
    }

    public int getMid()
    {
        return moduleId;
    }

    public int getRegime()
    {
        return regime;
    }

    public long getGroups()
    {
        return groups;
    }

    public String getPatternTitle()
    {
        return patternTitle;
    }

    /**
     * Возвращает идентификатор параметра контрактов, по значению которого происходит поиск.
     */
    public int getPid()
    {
        return pid;
    }

    public boolean isContractPeriodCheck()
    {
        return contractPeriodCheck;
    }
}
