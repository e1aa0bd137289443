/*
 * Admin web service whose public methods each answer one remote call. They look up contracts by id
 * or by account title, list modules and apps from process-wide caches, run a caller-supplied
 * SELECT and collect one column, and search or delete periodic process errors. Database work uses
 * getConnection() and userId inherited from AbstractService. Inside the tryReturn lambda, a
 * checked SQLException is rethrown unchanged through sneakyThrow. Where arguments are checked, the
 * checks run before any query, raising BGMessageException or BGIllegalArgumentException.
 */
package ru.seltevo.bgbilling.kernel.admin.server.service;

import jakarta.jws.WebService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.apps.server.bean.AppsCache;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean.PeriodicErrorManager;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService( //
        endpointInterface = "ru.seltevo.bgbilling.kernel.admin.common.service.AdminService"
)
public class AdminServiceImpl
        extends AbstractService
        implements AdminService {

    /**
     * Получить краткую информацию по договорам
     *
     * @param values список значений, разделённых переводом строки
     * @param byTitle <b>true</b> если передан список лицевых счетов, иначе список id договоров
     * @return список {@link IdTitle}
     */
    @Override
    public List<IdTitle> getContractEntries(String values, boolean byTitle) throws BGException {
        List<Contract> result = new ArrayList<>();
        // The ContractDao is closed by try-with-resources before the results are mapped, so the
        // mapping below uses only data already loaded.
        try (ContractDao contractDao = new ContractDao(getConnection(), userId)) {
            if (byTitle) {
                result = contractDao.getContractsByTitles(Utils.toList(values, "\n"));
            } else {
                result = contractDao.getContracts(Utils.toIntegerList(values));
            }
        }
        // Stream.toList() returns an unmodifiable list, so callers cannot add to the result.
        return result.stream().map(contract -> new IdTitle(contract.getId(), contract.getTitle())).toList();
    }

    @Override
    public List<BGModule> getModules() throws BGException {
        // Returned straight from the shared ModuleCache singleton, so callers get the cache's list
        // rather than a fresh query.
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<String> getContractEntriesFromSqlQuery(String query, FieldNameSQL fieldNameSQL) throws BGException {
        if (query == null) {
            throw new BGMessageException("query == null");
        }
        if (fieldNameSQL == null) {
            throw new BGMessageException("fieldNameSQL == null");
        }
        // The prefix check ignores case but needs a space right after SELECT: "select id from t"
        // passes, while " select id" with leading whitespace or "SELECT\nid" is rejected.
        if (query.isEmpty() || !query.toUpperCase().startsWith("SELECT ")) {
            throw new BGMessageException("пустой запрос или запрос начинается не с 'SELECT '");
        }
        return tryReturn(() -> {
            try {
                List<String> result = new ArrayList<>();
                try (Statement st = getConnection().createStatement();) {
                    try (ResultSet rs = st.executeQuery(query);) {
                        while (rs.next()) {
                            // The column label is the enum constant's name in lower case. For
                            // example, a constant CONTRACT_ID reads column contract_id, so the
                            // query must return a column with that label or getString throws.
                            result.add(rs.getString(fieldNameSQL.name().toLowerCase()));
                        }
                    }
                }
                return result;
            } catch (SQLException e) {
                // sneakyThrow itself throws the SQLException, so the outer throw is never reached;
                // it is there so the compiler accepts this branch as ending the lambda.
                throw sneakyThrow(e);
            }
        });
    }

    @Override
    public void periodicErrorDelete(List<Integer> periodicErrorIds) throws BGException {
        // A null or empty id list is rejected before a PeriodicErrorManager is created.
        if (Utils.isEmptyCollection(periodicErrorIds)) {
            throw new BGIllegalArgumentException();
        }
        tryCall(
                () -> (new PeriodicErrorManager(getConnection())).deleteErrorsByIds(periodicErrorIds));
    }

    @Override
    public SearchResult<PeriodicProcessErrorMessage> periodicProcessErrorMessageSearch(String contains, Date month, Period period, Page page) throws BGException {
        if (page == null || month == null) {
            throw new BGIllegalArgumentException();
        }
        // A period with both bounds null is treated as no period, so the search is not limited by
        // dates; a period with only one bound set is kept as it is.
        if (period != null && period.getDateFrom() == null && period.getDateTo() == null) {
            period = null;
        }
        PeriodicErrorManager manager = new PeriodicErrorManager(getConnection());
        // getErrors fills this SearchResult in place, using the period and page it carries, and
        // the same object is then returned.
        SearchResult<PeriodicProcessErrorMessage> searchResult = new SearchResult<>(period, page);
        manager.getErrors(searchResult, month, contains);
        return searchResult;
    }

    @Override
    public List<AppInfo.AppInfoItem> appInfoItemList() throws BGException {

        return AppsCache.getInstanse().getAppInfos().stream().map(AppInfo::toAppInfoItem).toList();
    }

    @Override
    public AppInfo appInfoGet(int appId) throws BGException {

        // Linear scan of the cached apps that returns the first app with a matching id, and null
        // rather than an exception when none matches.
        return AppsCache.getInstanse().getAppInfos().stream()
            .filter(appInfo -> appInfo.getAppId() == appId)
            .findFirst()
            .orElse(null);
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged
        // while the compiler sees no checked exception to declare.
        throw (T) thrown;
    }

}
