package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * An in-memory cache of logon locks keyed by login; each entry is built from the
 * contract_logon_last row and is kept only while it still blocks a logon.
 */
public class ContractLogonLockCache {
    private int logonCounterMax;
    private int logonTimeoutLock;
    private int logonTimeoutPeriod;

    private int contractLogonLockCacheSize;
    private int contractLogonLockCacheExpired;

    private Setup setup = null;
    private String logonTimeoutAction = null;

    private Map<String, CacheItem> cacheMap = new ConcurrentHashMap<>();

    public ContractLogonLockCache() {
        setup = Setup.getSetup();
        // Timeouts are in seconds. The default MAX_VALUE for the counter means the fixed
        // logonTimeoutLock never applies unless it is configured.
        logonCounterMax = setup.getInt("logon.counter.max", Integer.MAX_VALUE);
        logonTimeoutLock = setup.getInt("logon.timeout.lock", 6 * 60 * 60);          // 6 часов
        logonTimeoutPeriod = setup.getInt("logon.timeout.period", 0);
        // размер кеша учета блокировок
        contractLogonLockCacheSize = setup.getInt("logon.lock.cache.size", 100);
        // время хранения записи блокировок
        contractLogonLockCacheExpired = setup.getInt("logon.lock.cache.expired", 10 * 60); // 10 минут
        // "^" selects a geometric delay; any other value gives an arithmetic one.
        logonTimeoutAction = setup.get("logon.timeout.action", "+");
    }

    /**
     * Проверка блока по логину.
     *
     * @param userName логин лицевого счета.
     * @return если не Null, то не возможно зайти раньше его.
     */
    public Date checkLogonLock(String userName) {
        Date date = null;
        if (userName != null) {
            CacheItem cacheItem = cacheMap.get(userName);
            if (cacheItem != null) {
                date = checkLogonLock(cacheItem);
                // A null date means the entry no longer blocks, so it is evicted when it is read.
                if (date == null) {
                    // все минули - такой пользователь нам не нужен, подчищаем кеш
                    cacheMap.remove(userName);
                }
            }
        }
        return date;
    }

    /**
     * Обновление блокировки логина при неудачном входе в ЛК.
     *
     * @param contractId идентификатор лицевого счета.
     * @param userName   логин лицевого счета.
     */
    public void updateLogonLock(int contractId, String userName) {
        if (userName == null) {
            return;
        }

        // The database counter is authoritative; the cache only mirrors it.
        ContractLogonLast contractLogonLast = getContractLogonLast(contractId);
        if (contractLogonLast == null || contractLogonLast.getCounter() == 0) {
            // если не удалось получить запись блокировок или блокировки сняли, то удалим и из памяти
            cacheMap.remove(userName);
            return;
        }

        // Reuses the existing item if there is one, so a put of an item that is already present
        // changes only its fields.
        CacheItem cacheItem = cacheMap.getOrDefault(userName, new CacheItem());
        // обновляем данные
        cacheItem.expireTime = System.currentTimeMillis() + contractLogonLockCacheExpired * 1000;
        cacheItem.count = contractLogonLast.getCounter();
        // This assumes the row has a non-null dt; a null timestamp would throw here.
        cacheItem.lastLogonTime = contractLogonLast.getDateTime().getTime();
        cacheItem.userName = userName;

        if (checkLogonLock(cacheItem) == null) {
            // нет блокировки, удаляем из памяти, нечего о нем помнить
            cacheMap.remove(userName);
            return;
        }

        // The size check runs before the put, so the map can end up one entry above the limit.
        if (cacheMap.size() > contractLogonLockCacheSize) {
            // недостаточно места, надо удалить старые записи
            List<CacheItem> list = new ArrayList<>(cacheMap.values());
            Collections.sort(list);

            int index = 0;
            // Entries are evicted in order of earliest expireTime; the index bound stops the loop
            // if other threads have already removed entries.
            while (cacheMap.size() > contractLogonLockCacheSize && index < list.size()) {
                // удаляем записи, начиная с самых ранних по сроку хранения
                cacheMap.remove(list.get(index++).userName);
            }
        }

        cacheMap.put(userName, cacheItem);
    }

    private Date checkLogonLock(CacheItem cacheItem) {
        Date date = null;
        long now = System.currentTimeMillis();

        // Example for the arithmetic delay: with a period of 30 and count 3, the login is blocked
        // until lastLogonTime + 90 s.
        if (cacheItem.count < logonCounterMax) {
            if (logonTimeoutAction.equals("^")) {   // геометрическая прогрессия
                // The geometric delay is period^count in seconds. With a period of 0
                // and count 0 this is 0^0 = 1 s.
                date = checkLogonLock(cacheItem.lastLogonTime + (long) (Math.pow(logonTimeoutPeriod, cacheItem.count) * 1000L), now);
            } else {    // арифметическая прогрессия
                date = checkLogonLock(cacheItem.lastLogonTime + logonTimeoutPeriod * cacheItem.count * 1000L, now);
            }
        } else {
            date = checkLogonLock(cacheItem.lastLogonTime + logonTimeoutLock * 1000L, now);
        }

        // в случае если величина в кеше уже просрочено - проверки пропускаем
        if (date != null) {
            // When the cache entry itself has expired, the lock is ignored even if its delay is
            // still running.
            date = checkLogonLock(cacheItem.expireTime, now) == null ? null : date;
        }

        return date;
    }

    /**
     * Returns the time as a Date only if it lies in the future, otherwise null.
     */
    private Date checkLogonLock(long time, long now) {
        return time > now ? new Date(time) : null;
    }

    private ContractLogonLast getContractLogonLast(int contractId) {
        ContractLogonLast contractLogonLast = null;

        // A contractId of 0 or less skips the query and yields null.
        if (contractId > 0) {
            String query = "SELECT * FROM contract_logon_last WHERE cid=?";

            try (Connection con = setup.getDBConnectionFromPool();
                 PreparedStatement ps = con.prepareStatement(query)) {

                ps.setInt(1, contractId);

                try (ResultSet rs = ps.executeQuery()) {
                    // If there are several rows, the last one wins; with no row the result is
                    // null.
                    while (rs.next()) {
                        contractLogonLast = new ContractLogonLast();

                        // Идентификатор лицевого счета
                        contractLogonLast.setContractId(contractId);
                        // Дата и время
                        contractLogonLast.setDateTime(rs.getTimestamp("dt"));
                        // Счетчик неудачного входа в ЛК
                        contractLogonLast.setCounter(rs.getInt("n"));
                        // IP лицевого счета
                        contractLogonLast.setRemoteIP(rs.getString("ip"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return contractLogonLast;
    }

    /**
     * Items are ordered by expireTime so that eviction removes the soonest-to-expire entries
     * first.
     */
    class CacheItem implements Comparable<CacheItem> {
        public int count = 0;
        public long expireTime = 0;
        public long lastLogonTime = 0;
        public String userName = null;

        @Override
        public int compareTo(CacheItem o) {
            return Long.compare(expireTime, o.expireTime);
        }
    }
}
