/*
 * Reads and writes customer records whose attributes live as JSON text in the customer table's
 * data column, together with the customer_log history of field values, customer_link rows that
 * bind contracts to customers over time periods, and customer_account numbers. Every method works
 * on the one Connection given to the constructor and never commits or closes it, so the caller
 * owns transaction scope. The JSON writers share one pattern: read data, edit the parsed JSON,
 * then UPDATE only where data still equals the text that was read, with all but the bank update
 * re-reading and retrying when another writer got there first. After a change, most writers record
 * the field through updateLog, and the current log rows (old=0) are what searchCustomer filters,
 * searchByKey and getCustomerParameter read.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactItem;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Extends BGLogger only to get getLogger(), used for the debug traces of the JSON writers.
 */
public class CustomerDao extends BGLogger {

    /**
     * Table names used to build most queries; some queries below spell customer, customer_link,
     * customer_log or contract directly, so a rename must cover both forms.
     */
    public static final String TABLE_CUSTOMER = "customer";
    public static final String TABLE_CUSTOMER_LOG = "customer_log";
    public static final String TABLE_CUSTOMER_LINK = "customer_link";
    public static final String TABLE_CUSTOMER_ACCOUNT = "customer_account";

    /**
     * Соединение с БД.
     */
    private Connection con;

    /**
     * Конструктор.
     *
     * @param con соединение с БД
     */
    public CustomerDao(Connection con) {
        // Held for the object's lifetime and shared by all methods; nothing here closes it.
        this.con = con;
    }

    /**
     * Получение списка записей {@link Customer} по условиям ключей и значений с ограничением вывода списка.
     *
     * @param searchResult {@link SearchResult}<{@link Customer}>
     * @param customerType {@link Customer.CustomerType}
     * @param filters      {@link List}
     * @throws SQLException
     */
    public void searchCustomer(SearchResult<Customer> searchResult, Customer.CustomerType customerType, List<KeyValue> filters) throws SQLException {
        // Appends matching customers to the list inside searchResult and stores the unlimited
        // match count in its Page, then fills each found customer's count of active contract
        // links.
        Page page = searchResult.getPage();
        List<Customer> list = searchResult.getList();

        // A null or empty filter list leaves only the type condition, and then no filter
        // placeholders are bound.
        boolean filter = filters != null && !filters.isEmpty();

        // SQL_CALC_FOUND_ROWS lets the total be read after the LIMIT from Page.toSqlLimit has cut
        // the rows. With two filters the placeholders run type, key1, value1, key2, value2, which
        // is the order the loop below binds them.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_CUSTOMER + " WHERE type=?" + (filter ? getSQLFilter(filters) : "") +
                Page.toSqlLimit(page);

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setString(index++, customerType.getType());

            if (filter) {
                for (KeyValue keyValue : filters) {
                    ps.setString(index++, keyValue.getKey());
                    // The value is wrapped in % for a substring LIKE, so % or _ inside the value
                    // also act as wildcards.
                    ps.setString(index++, "%" + keyValue.getValue() + "%");
                }
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(
                            new Customer()
                                    .setId(rs.getInt("id"))
                                    .setCustomerType(Customer.CustomerType.defineType(rs.getString("type")))
                                    .setData(rs.getString("data"))
                    );
                }
            }
            // Reads the total through ServerUtils.foundRows on the same connection before any
            // other query, which is why the link count query comes only afterwards.
            Page.setRecordCount(page, ServerUtils.foundRows(con));
        }

        // количество действующих связей с договорами для найденных плательщиков
        if (!list.isEmpty()) {
            // Only links with no end or an end not yet passed are counted; customers without such
            // links keep whatever contract count the Customer bean starts with.
            List<Integer> customerIds = Utils.toIdList(list);
            query = "SELECT customer_id, COUNT(contract_id) AS contract_count FROM " + TABLE_CUSTOMER_LINK + " WHERE "
                    + "(`date_to` IS NULL OR `date_to` >= now()) AND customer_id IN (" + Utils.toString(customerIds) + ") GROUP BY customer_id";
            try (PreparedStatement ps = con.prepareStatement(query);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int customerid = rs.getInt("customer_id");
                    int contractCount = rs.getInt("contract_count");

                    // Each grouped row is matched back to its customer by id; ids come from this
                    // page only, so the IN list is never empty here.
                    list.stream().filter(a -> a.getId() == customerid).findFirst().ifPresent(a -> a.setContractCount(contractCount));
                }
            }
        }
    }

    /**
     * Builds one AND id IN (...) subquery per filter, so a customer must match every key. Each
     * subquery looks only at current log rows (old=0) and has exactly two placeholders, key then
     * LIKE pattern; for three filters the clause is repeated three times.
     */
    private String getSQLFilter(List<KeyValue> filters) {
        return filters != null && !filters.isEmpty() ?
                (" AND id IN ( " +
                        "SELECT customer_id FROM " + TABLE_CUSTOMER_LOG +
                        " WHERE old=0 AND field_key=? AND field_value LIKE ?" +
                        " )")
                        .repeat(filters.size())
                : "";
    }

    /**
     * Получение списка контактных адресов.
     *
     * @param contractId идентификатор договора
     * @return список контактных адресов {@link List}<{@link CustomerContactItem}>
     * @throws SQLException при ошибке самого SQL сервера
     */
    public List<CustomerContactItem> getCustomerEmailsByContractId(int contractId) throws SQLException {
        // Returns an empty list when the contract has no link active now, when the data has no
        // customer object, or when customer/contact/email is absent. Array entries that are not
        // JSON objects are skipped; name and value fall back to empty strings through optString.
        List<CustomerContactItem> contactItems = new ArrayList<>();

        // Поиск плательщика, связанного с договором
        Optional<CustomerLink> customerLink = getCustomerLink(contractId, LocalDateTime.now());
        if (customerLink.isPresent()) {
            int customerId = customerLink.get().getCustomerId();

            // Получение данных плательщика
            JSONObject customerJson = getCustomerDataJson(customerId).optJSONObject("customer");

            if (customerJson != null) {
                // The JSON pointer is relative to the customer object, so it reads
                // customer.contact.email of the stored document.
                JSONArray emails = (JSONArray) customerJson.optQuery("/contact/email");

                if (emails != null) {
                    for (int index = 0; index < emails.length(); index++) {
                        if (emails.get(index) instanceof JSONObject email) {
                            contactItems.add(
                                    new CustomerContactItem()
                                            .setName(email.optString("name"))
                                            .setValue(email.optString("value"))
                            );
                        }
                    }
                }
            }
        }

        return contactItems;
    }

    /**
     * Поиск активной связи на заданную дату.
     *
     * @param contractId идентификатор договора
     * @param dateTime   дата
     * @return опциональное значение с искомой связью
     * @throws SQLException при ошибке самого SQL сервера
     */
    public Optional<CustomerLink> getCustomerLink(int contractId, LocalDateTime dateTime) throws SQLException {
        // Both ends of the period are inclusive and an open end (date_to NULL) always matches.
        // Only the first row is returned; the query has no ORDER BY, so if several links overlap
        // the choice is left to the database.
        String query = "SELECT * FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=? AND ( date_from<=? AND (date_to IS NULL OR date_to>=?))";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            // The same instant is bound twice, once for each bound of the period.
            ps.setTimestamp(index++, java.sql.Timestamp.valueOf(dateTime));
            ps.setTimestamp(index, java.sql.Timestamp.valueOf(dateTime));

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(
                            new CustomerLink()
                                    .setCustomerId(rs.getInt("customer_id"))
                                    .setContractId(rs.getInt("contract_id"))
                                    .setCustomerAccount(rs.getLong("account"))
                                    .setPeriod(
                                            new PeriodWithTime(rs.getTimestamp("date_from"), rs.getTimestamp("date_to"))
                                    )
                    );
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Получение списка плательщиков для договоров.
     *
     * @param contractIds список идентификаторов договоров
     * @return словарь с данными плательщиков {@link HashMap}<{@link Integer}, {@link JSONObject}>
     * @throws SQLException при ошибке самого SQL сервера
     */
    public Map<Integer, JSONObject> getCustomerDataListForContracts(List<Integer> contractIds) throws SQLException {
        // A null list throws NullPointerException; an empty one returns an empty map without
        // querying.
        Objects.requireNonNull(contractIds, "contractIds must be not null");
        Map<Integer, JSONObject> result = new HashMap<>();
        if (Utils.isEmptyCollection(contractIds)) {
            return result;
        }

        // The WHERE conditions on link columns drop rows without a link, so only contracts with a
        // link active now appear. Ids are written into the SQL text through Utils.toString rather
        // than bound.
        String query = "SELECT customer.data, link.contract_id FROM customer "
                + "LEFT JOIN customer_link AS link ON customer.id=link.customer_id "
                + "WHERE link.contract_id IN (" + Utils.toString(contractIds) + ") " +
                "AND ( link.date_from<=? AND (link.date_to IS NULL OR link.date_to>=?))";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            LocalDateTime time = LocalDateTime.now();
            ps.setTimestamp(1, java.sql.Timestamp.valueOf(time));
            ps.setTimestamp(2, java.sql.Timestamp.valueOf(time));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // If a contract had several active links, the last row read wins in the map.
                    // Stored data must be valid JSON or the JSONObject constructor throws.
                    result.put(rs.getInt("link.contract_id"), new JSONObject(rs.getString("customer.data")));
                }
            }
        }

        return result;
    }

    /**
     * Добавить связь.
     *
     * @param customerLink связь {@link CustomerLink}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public void addCustomerLink(CustomerLink customerLink) throws SQLException {
        // A null link is ignored without error. The period's start is required, while a null end
        // is stored as NULL for an open link; the account column is not written here.
        if (customerLink == null) {
            return;
        }

        String query = "INSERT INTO " + TABLE_CUSTOMER_LINK + " SET customer_id=?, contract_id=?, date_from=?, date_to=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, customerLink.getCustomerId());
            ps.setInt(index++, customerLink.getContractId());
            ps.setTimestamp(index++, java.sql.Timestamp.valueOf(customerLink.getPeriod().getLocalDateTimeFrom()));
            ps.setTimestamp(index, customerLink.getPeriod().getLocalDateTimeTo() == null ? null : java.sql.Timestamp.valueOf(customerLink.getPeriod().getLocalDateTimeTo()));
            ps.executeUpdate();
        }
    }

    /**
     * Создание новой записи {@link Customer} и возврат присвоенного ей ID.
     *
     * @param type тип {@link Customer.CustomerType}
     * @return идентификатор созданной записи
     * @throws SQLException при ошибке самого SQL сервера
     */
    public int getNewCustomerId(Customer.CustomerType type) throws SQLException {
        // The new row starts with data "{}", so later readers that parse data as a JSON object
        // succeed before any field is set.
        String query = "INSERT INTO " + TABLE_CUSTOMER + " (type, data) VALUES (?, ?)";
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, type.getType());
            ps.setString(2, "{}");
            ps.executeUpdate();
            return ServerUtils.lastInsertId(ps);
        }
    }

    /**
     * Обновление поля из data.
     *
     * @param customerId идентификатор плательщика {@link Customer}
     * @param fieldKey   ключ поля JSON
     * @param fieldValue значение поля JSON
     * @param userId     идентификатор пользователя
     * @return обновлённый JSON
     * @throws SQLException при ошибке самого SQL сервера
     */
    @SuppressWarnings("DuplicatedCode")
    public String updateCustomerFieldValue(int customerId, String fieldKey, String fieldValue, int userId) throws SQLException {
        // fieldKey is a slash path into the data JSON, with or without a leading slash; missing
        // intermediate objects are created on the way. Returns the new JSON text, and null both
        // when the customer row does not exist and when the stored value already equals
        // fieldValue, since data is only assigned on a change.
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                // With no row the default "{}" is edited; the UPDATE then matches nothing and the
                // getCustomer check below ends the loop with null.
                String oldData = "{}";

                psSelect.setInt(1, customerId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        oldData = rs.getString("data");
                    }
                }

                JSONObject customerFromDB = new JSONObject(oldData);

                JSONObject parentOfCustomer = customerFromDB;
                String key;

                // For "/customer/contact/phone" the walk descends into customer and contact, and
                // phone becomes the key edited in the innermost object.
                String[] fields = (fieldKey.startsWith("/") ? fieldKey.substring(1) : fieldKey).split("/");
                for (int index = 0; index < fields.length - 1; index++) {
                    JSONObject innerParent = parentOfCustomer.optJSONObject(fields[index]);
                    if (innerParent == null) {
                        innerParent = new JSONObject();
                        parentOfCustomer.put(fields[index], innerParent);
                    }

                    parentOfCustomer = innerParent;
                }

                key = fields[fields.length - 1];

                // getString throws JSONException if the existing value is not a string, for
                // example a nested object or array.
                String oldText = parentOfCustomer.has(key) ? parentOfCustomer.getString(key) : null;
                // An equal value skips the write entirely but still reaches updateLog below.
                if (oldText == null || !oldText.equals(fieldValue)) {
                    // удаляем ключ, если его значение пустое, а ключ содержит "phone" или "email"
                    if (Utils.isBlankString(fieldValue) && isContactField(fieldKey)) {
                        JSONObject contacts = (JSONObject) customerFromDB.optQuery("/customer/contact");
                        if (contacts != null && contacts.has(key)) {
                            contacts.remove(key);
                        }
                    } else {
                        // A blank value on other paths deletes the key instead of storing an empty
                        // string; intermediate objects remain even if left empty.
                        if (Utils.isBlankString(fieldValue)) {
                            if (parentOfCustomer.has(key)) {
                                parentOfCustomer.remove(key);
                            }
                        } else {
                            parentOfCustomer.put(key, fieldValue);
                        }
                    }

                    data = customerFromDB.toString();

                    psUpdate.setString(1, data);
                    psUpdate.setInt(2, customerId);
                    // Compare-and-set: the row is only rewritten if data still holds the text
                    // parsed above, so a concurrent change makes updateRow zero.
                    psUpdate.setString(3, oldData);
                    int updateRow = psUpdate.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("updateCustomerFieldValue() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                    }

                    // Zero rows means either the customer vanished, which returns null, or data
                    // changed meanwhile, which re-reads and reapplies the edit.
                    if (updateRow <= 0) {
                        if (getCustomer(customerId) == null) {
                            return null;
                        }
                        continue;
                    }
                }

                // The field is logged with an empty uuid; updateLog adds the leading slash and,
                // for phone or email keys, the /customer/contact prefix.
                updateLog(customerId, fieldKey, "", fieldValue, userId);
                break;
            }
        }

        return data;
    }

    /**
     * Replaces customer.contact.<enum constant name in lower case> with the JSON array parsed from
     * value, or removes it when value is empty, retrying the compare-and-set until it lands.
     * Returns the new JSON text, or null when the customer row does not exist. Afterwards each
     * array item is logged twice under contactType.key and contactType.key + "/name", keyed by the
     * item's uuid.
     */
    @SuppressWarnings("DuplicatedCode")
    public String updateCustomerContact(int customerId, CustomerContactType contactType, String value, int userId) throws SQLException {
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                String oldData = "{}";

                psSelect.setInt(1, customerId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        oldData = rs.getString("data");
                    }
                }

                JSONObject customerFromDB = new JSONObject(oldData);

                // Missing customer and contact objects are created so the put below always has a
                // parent.
                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                JSONObject contact = (JSONObject) customerFromDB.optQuery("/customer/contact");
                if (contact == null) {
                    contact = new JSONObject();
                    customer.put("contact", contact);
                }

                String key = contactType.name().toLowerCase();
                if (Utils.notEmptyString(value)) {
                    // value must be JSON array text; malformed text throws JSONException before
                    // anything is written.
                    contact.put(key, new JSONArray(value));
                } else {
                    if (contact.has(key)) {
                        contact.remove(key);
                    }
                }

                data = customerFromDB.toString();

                // No change means no UPDATE, but the break still leads to the per-item logging
                // below.
                if (oldData.equals(data)) {
                    break;
                }

                psUpdate.setString(1, data);
                psUpdate.setInt(2, customerId);
                psUpdate.setString(3, oldData);
                int updateRow = psUpdate.executeUpdate();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("updateCustomerContact() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                }

                if (updateRow > 0) {
                    break;
                }
                // Reached when the UPDATE hit no row: a missing customer ends with null, otherwise
                // the loop re-reads and tries again.
                if (getCustomer(customerId) == null) {
                    return null;
                }
            }

            // getJSONObject throws if an item is not an object. Items without a uuid are logged
            // with an empty uuid, so they share one history row set.
            if (Utils.notEmptyString(value)) {
                JSONArray jsonArray = new JSONArray(value);
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    String uuid = jsonObject.optString("uuid");

                    updateLog(customerId, contactType.key, uuid, jsonObject.optString("value"), userId);
                    updateLog(customerId, contactType.key + "/name", uuid, jsonObject.optString("name"), userId);
                }
            }
        }

        return data;
    }

    /**
     * Обновление банковских данных.
     *
     * @param customerId идентификатор плательщика
     * @param text       обновляемый текст
     * @param userId     идентификатор пользователя
     * @return обновлённый JSON
     * @throws SQLException при ошибке самого SQL сервера
     */
    @SuppressWarnings("DuplicatedCode")
    public String updateCustomerBank(int customerId, String text, int userId) throws SQLException {
        // Makes a single compare-and-set attempt with no retry. Returns null when the customer row
        // is missing and the unchanged JSON when nothing differs; in both cases no log is written.
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect)) {
            try (PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
                String oldData = null;

                psSelect.setInt(1, customerId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        oldData = rs.getString("data");
                    }
                }

                if (oldData == null) {
                    return data;
                }

                // Data that does not start with "{" is edited as an empty object.
                if (!oldData.startsWith("{")) {
                    oldData = "{}";
                }

                JSONObject customerFromDB = new JSONObject(oldData);

                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                // Empty text leaves customer.banks as it was rather than clearing it. Items
                // without a uuid get one from Utils.randomUUIDv7, so the stored items carry
                // identifiers the input lacked.
                if (Utils.notEmptyString(text)) {
                    JSONArray banks = new JSONArray(text);
                    for (int index = 0; index < banks.length(); index++) {
                        JSONObject bank = banks.getJSONObject(index);
                        if (bank.optString("uuid").isBlank()) {
                            bank.put("uuid", Utils.randomUUIDv7().toString());
                        }
                    }

                    customer.put("banks", banks);
                }

                data = customerFromDB.toString();

                // An unchanged document returns before the UPDATE and before logging.
                if (oldData.equals(data)) {
                    return data;
                }

                psUpdate.setString(1, data);
                psUpdate.setInt(2, customerId);
                psUpdate.setString(3, oldData);

                int updateRow = psUpdate.executeUpdate();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("updateCustomerBank() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                }

                if (Utils.notEmptyString(text)) {
                    StringBuilder banks = new StringBuilder();
                    // Re-parses the input text and logs the items' value fields joined by "; ", so
                    // banks with values A and B log "A; B" under /customer/bank.
                    new JSONArray(text).forEach(a -> banks.append(banks.length() > 0 ? "; " : "").append(((JSONObject) a).optString("value")));
                    updateLog(customerId, "/customer/bank", "", banks.toString(), userId);
                }
            }
        }

        return data;
    }

    /**
     * Returns the objects in customer.employee converted by CustomerEmployee.fromJSON, or an empty
     * list when the customer row or the array is missing. Array entries that are not objects make
     * getJSONObject throw.
     */
    public List<CustomerEmployee> customerEmployeeList(int customerId) throws SQLException {
        String query = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            List<CustomerEmployee> customerEmployees = new ArrayList<>();
            ps.setInt(1, customerId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject json = new JSONObject(rs.getString("data"));
                    if (json != null) {
                        JSONArray array = (JSONArray) json.optQuery("/customer/employee");
                        if (array != null) {
                            for (int index = 0; index < array.length(); index++) {
                                customerEmployees.add(CustomerEmployee.fromJSON(array.getJSONObject(index)));
                            }
                        }
                    }
                }
            }

            return customerEmployees;
        }
    }

    /**
     * Inserts or replaces an employee in customer.employee matched by uuid, writes the document
     * with the compare-and-set loop and logs the employee's JSON under
     * "/customer/employee-<uuid>". The passed object is changed: an empty uuid is replaced by a
     * random one. Returns the new JSON text.
     */
    public String customerEmployeeUpdate(int customerId, CustomerEmployee value, int userId) throws SQLException {
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            // The uuid is fixed before the loop, so every retry targets the same entry and the log
            // key matches what was stored.
            if (Utils.isEmptyString(value.getUuid())) {
                value.setUuid(UUID.randomUUID().toString());
            }

            while (true) {
                String oldData = "{}";

                psSelect.setInt(1, customerId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        oldData = rs.getString("data");
                    }
                }

                JSONObject customerFromDB = new JSONObject(oldData);

                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                // The pointer is relative to the customer object, so this reads customer.employee.
                JSONArray employee = (JSONArray) customer.optQuery("/employee");
                if (employee == null) {
                    employee = new JSONArray();
                    customer.put("employee", employee);
                }

                // обновляем при совпадении uuid сотрудника, иначе добавляем нового
                boolean update = false;
                String uuid = value.getUuid();
                // Every entry with a matching uuid is replaced, since the loop does not stop at
                // the first; with no match the employee is appended at the end.
                for (int index = 0; index < employee.length(); index++) {
                    JSONObject json = employee.getJSONObject(index);
                    if (json.optString("uuid").equals(uuid)) {
                        employee.put(index, value.toJSON());
                        update = true;
                    }
                }

                if (!update) {
                    employee.put(value.toJSON());
                }

                // если данные не изменились, на выход
                data = customerFromDB.toString();
                if (oldData.equals(data)) {
                    break;
                }

                psUpdate.setString(1, data);
                psUpdate.setInt(2, customerId);
                psUpdate.setString(3, oldData);
                int updateRow = psUpdate.executeUpdate();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                }

                if (updateRow > 0) {
                    break;
                }
            }

            // Logged even when the document was unchanged; updateLog itself avoids a duplicate
            // history row when the JSON text is the same as the current one.
            updateLog(customerId, "/customer/employee-" + value.getUuid(), value.getUuid(), value.toJSON().toString(), userId);
        }

        return data;
    }

    /**
     * Removes the employee with the given uuid from customer.employee, writes with the
     * compare-and-set loop and logs an empty value under "/customer/employee-<uuid>". Because
     * missing customer and employee containers are created first, a document lacking them is still
     * rewritten even when no employee matched.
     */
    public String customerEmployeeDelete(int customerId, String uuid, int userId) throws SQLException {
        String data = null;

        String querySelect = "SELECT data FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryUpdate = "UPDATE " + TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            while (true) {
                String oldData = "{}";

                psSelect.setInt(1, customerId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        oldData = rs.getString("data");
                    }
                }

                JSONObject customerFromDB = new JSONObject(oldData);

                JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
                if (customer == null) {
                    customer = new JSONObject();
                    customerFromDB.put("customer", customer);
                }

                JSONArray employee = (JSONArray) customer.optQuery("/employee");
                if (employee == null) {
                    employee = new JSONArray();
                    customer.put("employee", employee);
                }

                // Удаляем при совпадении uuid сотрудника
                for (int index = 0; index < employee.length(); index++) {
                    JSONObject json = employee.getJSONObject(index);
                    if (json.optString("uuid").equals(uuid)) {
                        // Only the first match is removed; breaking right after remove also avoids
                        // reading past the shifted indexes.
                        employee.remove(index);
                        break;
                    }
                }

                // если данные не изменились, на выход
                data = customerFromDB.toString();
                if (oldData.equals(data)) {
                    break;
                }

                psUpdate.setString(1, data);
                psUpdate.setInt(2, customerId);
                psUpdate.setString(3, oldData);
                int updateRow = psUpdate.executeUpdate();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}", customerId, data, oldData, updateRow);
                }

                if (updateRow > 0) {
                    break;
                }
            }

            // null is passed as the value, and updateLog turns it into an empty string through
            // Utils.maskBlank.
            updateLog(customerId, "/customer/employee-" + uuid, uuid, null, userId);
        }

        return data;
    }

    /**
     * A substring test on the whole path, so "/customer/contact/email", "email/name" and
     * "home_phone" all count as contact fields.
     */
    private boolean isContactField(String fieldKey) {
        return fieldKey.contains("phone") || fieldKey.contains("home_phone") || fieldKey.contains("email");
    }

    /**
     * Appends a history row only when the value differs from the current one. The key is
     * normalised first: "email" becomes "/email" and then "/customer/contact/email", and
     * "email/name" becomes "/customer/contact/email/name".
     */
    private void updateLog(int customerId, String fieldKey, String fieldUUID, String fieldValue, int userId) throws SQLException {
        if (!fieldKey.startsWith("/")) {
            fieldKey = "/" + fieldKey;
        }

        if (isContactField(fieldKey) && !fieldKey.startsWith("/customer/contact")) {
            fieldKey = "/customer/contact" + fieldKey;
        }

        // Counts every row, current or old, for this customer, key and uuid.
        String querySelect = "SELECT COUNT(*) FROM " + TABLE_CUSTOMER_LOG
                + " WHERE customer_id=? AND field_key=? AND field_uuid=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect)) {
            int index = 1;
            psSelect.setInt(index++, customerId);
            psSelect.setString(index++, fieldKey);
            psSelect.setString(index++, fieldUUID);

            int count = 0;

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    count = rs.getInt(1);
                }
            }

            int update = 0;
            // Retires the current row only if its value differs; re-saving the same value updates
            // nothing and so inserts nothing.
            if (count > 0) {
                String queryUpdate = "UPDATE " + TABLE_CUSTOMER_LOG
                        + " SET old=1 WHERE old=0 AND customer_id=? AND field_key=? AND field_uuid=? AND field_value<>?";
                try (PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
                    index = 1;
                    psUpdate.setInt(index++, customerId);
                    psUpdate.setString(index++, fieldKey);
                    psUpdate.setString(index++, fieldUUID);
                    psUpdate.setString(index++, Utils.maskBlank(fieldValue, ""));
                    update = psUpdate.executeUpdate();
                }
            }

            // Inserts on the first entry for the key and uuid, or after a differing current row
            // was retired. When rows exist but none is current with a different value, nothing is
            // written.
            if (update > 0 || count == 0) {
                String queryInsert = "INSERT INTO " + TABLE_CUSTOMER_LOG
                        + " SET customer_id=?, update_time=NOW(), user_id=?, field_key=?, field_uuid=?, field_value=?";
                try (PreparedStatement psInsert = con.prepareStatement(queryInsert)) {
                    index = 1;
                    psInsert.setInt(index++, customerId);
                    psInsert.setInt(index++, userId);
                    psInsert.setString(index++, fieldKey);
                    psInsert.setString(index++, fieldUUID);
                    psInsert.setString(index++, Utils.maskBlank(fieldValue, ""));
                    psInsert.executeUpdate();
                }
            }
        }
    }

    /**
     * Получение данных для {@link Customer} в формате JSON.
     *
     * @param customerId идентификатор плательщика
     * @return {@link JSONObject}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public JSONObject getCustomerDataJson(int customerId) throws SQLException {
        // A non-positive id gives an empty object without a query; otherwise the stored data text
        // of getCustomer is parsed.
        if (customerId <= 0) {
            return new JSONObject();
        }

        return new JSONObject(getCustomer(customerId).getData());
    }

    /**
     * Получение записи {@link Customer} из БД.
     *
     * @param customerId идентификатор плательщика {@link Customer}
     * @return {@link Customer}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public Customer getCustomer(int customerId) throws SQLException {
        // Returns null when no row has this id, which the JSON writers use to tell a deleted
        // customer from a concurrent change.
        try (PreparedStatement psSelect = con.prepareStatement("SELECT * FROM " + TABLE_CUSTOMER + " WHERE id=?")) {
            psSelect.setInt(1, customerId);
            try (ResultSet rs = psSelect.executeQuery()) {
                if (rs.next()) {
                    return new Customer()
                            .setId(customerId)
                            .setCustomerType(Customer.CustomerType.defineType(rs.getString("type")))
                            .setData(rs.getString("data"));
                }
            }
        }

        return null;
    }

    /**
     * Finds customers of one type whose current log value for key equals value exactly, and
     * returns a short JSON summary per match. A customer with several matching current rows
     * appears once per row, and types other than the two handled produce empty objects.
     */
    public JSONArray searchByKey(Customer.CustomerType customerType, String key, String value) throws SQLException {
        JSONArray customers = new JSONArray();

        String query = "SELECT c.`id`, c.`data` FROM " + TABLE_CUSTOMER + " AS c LEFT JOIN customer_log AS cl ON cl.`customer_id`=c.`id` "
                + "WHERE c.`type`=? AND cl.`old`=0 AND cl.`field_key`=? AND cl.`field_value`=?";
        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setString(parameterIndex++, customerType.getType());
            psSelect.setString(parameterIndex++, key);
            psSelect.setString(parameterIndex, value);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    JSONObject customerFromDB = new JSONObject(rs.getString("data"));
                    JSONObject customer = new JSONObject();

                    if (customerType == Customer.CustomerType.JUR_CUSTOMER) {
                        customer.put("id", rs.getInt("id"));
                        customer.put("title", customerFromDB.optQuery(Customer.Keys.NAME.key()));
                        customer.put("inn", customerFromDB.optQuery(Customer.Keys.INN.key()));
                        customer.put("ogrn", customerFromDB.optQuery(Customer.Keys.OGRN.key()));
                    } else if (customerType == Customer.CustomerType.FIZ_CUSTOMER) {
                        StringBuilder fio = new StringBuilder();
                        Object last = customerFromDB.optQuery(Customer.Keys.LAST_NAME.key());
                        // Each present name part is followed by a space and the whole string is
                        // trimmed later, so absent parts leave no gaps.
                        fio.append(last == null ? "" : last + " ");
                        Object first = customerFromDB.optQuery(Customer.Keys.FIRST_NAME.key());
                        fio.append(first == null ? "" : first + " ");
                        Object middle = customerFromDB.optQuery(Customer.Keys.MIDDLE_NAME.key());
                        fio.append(middle == null ? "" : middle);

                        StringBuilder passport = new StringBuilder();
                        Object passportRF = customerFromDB.optQuery(Customer.CustomerFizDocument.PASSPORT_RF.key());
                        if (passportRF != null) {
                            // Cast without a check; the passport entry must be a JSON object. Its
                            // series and number become "series number", or one of them with the
                            // other empty.
                            JSONObject passportObject = (JSONObject) passportRF;
                            passport.append(passportObject.optString("series")).append(" ")
                                    .append(passportObject.optString("number"));
                        }

                        Object birthday = customerFromDB.optQuery(Customer.Keys.BIRTHDAY.key());

                        customer.put("id", rs.getInt("id"));
                        customer.put("title", fio.toString().trim());
                        // The stored birthday must be ISO text such as "1990-05-17", shown as
                        // "17.05.1990"; other text makes LocalDate.parse throw.
                        customer.put("birthday", birthday == null ? "" : TimeUtils.format(LocalDate.parse((String) birthday), "dd.MM.yyyy"));
                        customer.put("passport", passport.toString().trim());
                    }

                    customers.put(customer);
                }
            }
        }

        return customers;
    }

    /**
     * Добавление связи договора и плательщика.
     *
     * @param contractId       идентификатор договора
     * @param customerId       идентификатор плательщика
     * @param linkDateTimeFrom время начала связи
     * @throws SQLException при ошибке самого SQL сервера
     */
    public void setCustomerLink(int contractId, int customerId, LocalDateTime linkDateTimeFrom) throws SQLException {
        // A null start changes nothing. Otherwise each existing link of the contract is kept,
        // deleted or cut off so that none overlaps the new link, which is then inserted open-ended
        // for customerId.
        if (linkDateTimeFrom == null) {
            return;
        }

        String selectQuery = "SELECT * FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=?";
        String insertQuery = "INSERT INTO " + TABLE_CUSTOMER_LINK + " SET contract_id=?, customer_id=?, date_from=?";
        String updateQuery = "UPDATE " + TABLE_CUSTOMER_LINK + " SET date_to=? WHERE contract_id=? AND customer_id=? AND date_from=?";
        String deleteQuery = "DELETE FROM " + TABLE_CUSTOMER_LINK + " WHERE contract_id=? AND customer_id=? AND date_from=?";

        try (PreparedStatement psSelect = con.prepareStatement(selectQuery);
             PreparedStatement psInsert = con.prepareStatement(insertQuery);
             PreparedStatement psUpdate = con.prepareStatement(updateQuery);
             PreparedStatement psDelete = con.prepareStatement(deleteQuery)) {
            int parameterIndex = 1;
            {
                psSelect.setInt(parameterIndex++, contractId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int linkCustomerId = rs.getInt("customer_id");
                        LocalDateTime dateFrom = TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("date_from"));
                        LocalDateTime dateTo = TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("date_to"));

                        // Links that start and end strictly before the new start are left as they
                        // are. A link ending exactly at the new start fails isBefore and falls to
                        // the third branch, which closes it one second before.
                        if (dateFrom != null && dateFrom.isBefore(linkDateTimeFrom) && dateTo != null && dateTo.isBefore(linkDateTimeFrom)) {
                            // связь закрыта до нужного периода

                        } else if (dateFrom != null && !dateFrom.isBefore(linkDateTimeFrom)) {
                            // связь удаляется, когда её старт не раньше указанной даты

                            parameterIndex = 1;
                            psDelete.setInt(parameterIndex++, contractId);
                            psDelete.setInt(parameterIndex++, linkCustomerId);
                            psDelete.setTimestamp(parameterIndex++, rs.getTimestamp("date_from"));
                            psDelete.executeUpdate();
                            continue;
                        } else if (dateFrom != null && dateFrom.isBefore(linkDateTimeFrom) && (dateTo == null || !dateTo.isBefore(linkDateTimeFrom))) {
                            // закрываем связь за секунду до начала новой
                            parameterIndex = 1;
                            // Closing one second early keeps the old and new periods apart under
                            // the inclusive bounds that getCustomerLink uses; for a new start T,
                            // an open link that began earlier gets date_to T minus one second.
                            psUpdate.setTimestamp(parameterIndex++, java.sql.Timestamp.valueOf(linkDateTimeFrom.minusSeconds(1)));
                            psUpdate.setInt(parameterIndex++, contractId);
                            psUpdate.setInt(parameterIndex++, linkCustomerId);
                            psUpdate.setTimestamp(parameterIndex, rs.getTimestamp("date_from"));
                            psUpdate.executeUpdate();
                        }
                    }
                }
            }

            parameterIndex = 1;
            psInsert.setInt(parameterIndex++, contractId);
            psInsert.setInt(parameterIndex++, customerId);
            // Bound as LocalDateTime through setObject; the account column is not set, unlike
            // customerAccountSet.
            psInsert.setObject(parameterIndex++, linkDateTimeFrom);
            psInsert.executeUpdate();
        }
    }

    /**
     * Получение списка договоров, привязанных к покупателю.
     *
     * @param customerId идентификатор плательщика
     * @return список {@link CustomerContract}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public List<CustomerContract> getCustomerContracts(int customerId, LocalDateTime onTime) throws SQLException {
        // With a null onTime every link of the customer ever made is listed; otherwise only links
        // strictly around onTime, with a NULL date_from also accepted. A contract linked several
        // times appears once per link.
        List<CustomerContract> contracts = new ArrayList<>();

        String selectQuery = "SELECT c.id, c.title, c.comment, cl.account FROM " + TABLE_CUSTOMER_LINK + " AS cl LEFT JOIN contract AS c ON c.id=cl.contract_id"
                + " WHERE cl.customer_id=?" + (onTime != null ? " AND ( cl.date_from IS NULL OR cl.date_from<?) AND ( cl.date_to IS NULL OR cl.date_to>? )" : "");

        try (PreparedStatement psSelect = con.prepareStatement(selectQuery)) {
            int parameterIndex = 1;
            {
                psSelect.setInt(parameterIndex++, customerId);

                if (onTime != null) {
                    psSelect.setTimestamp(parameterIndex++, java.sql.Timestamp.valueOf(onTime));
                    psSelect.setTimestamp(parameterIndex, java.sql.Timestamp.valueOf(onTime));
                }

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        // A link whose contract row is missing yields a NULL id that getInt reads
                        // as 0, so it is skipped.
                        if (id > 0) {
                            contracts.add(new CustomerContract()
                                    .setContractId(id)
                                    .setTitle(rs.getString("title"))
                                    .setComment(rs.getString("comment"))
                                    .setAccount(rs.getLong("account"))
                            );
                        }
                    }
                }
            }
        }

        return contracts;
    }

    /**
     * Закрыть связь с договором.
     *
     * @param contractId идентификатор договора
     * @throws SQLException при ошибке самого SQL сервера
     */
    public boolean setCustomerUnlinkContract(int contractId, LocalDateTime unlinkTime) throws SQLException {
        // Closes every open link (date_to NULL) of the contract at unlinkTime and returns true if
        // at least one row changed; a null unlinkTime throws in Timestamp.valueOf.
        String updateQuery = "UPDATE " + TABLE_CUSTOMER_LINK + " SET date_to=? WHERE contract_id=? AND date_to IS NULL";
        boolean result;

        try (PreparedStatement psUpdate = con.prepareStatement(updateQuery)) {
            int parameterIndex = 1;
            psUpdate.setTimestamp(parameterIndex++, java.sql.Timestamp.valueOf(unlinkTime));
            psUpdate.setInt(parameterIndex, contractId);
            result = psUpdate.executeUpdate() > 0;
        }

        return result;
    }

    /**
     * Получение списка параметров плательщика из лога изменений.
     *
     * @param customerId      идентификатор плательщика {@link Customer}
     * @param fieldKey        искомый параметр
     * @param lastRecordCount лимит на кол-во записей
     * @return JSON строка
     * @throws SQLException при ошибке самого SQL сервера
     */
    public String getCustomerParameterHistory(int customerId, String fieldKey, int lastRecordCount) throws SQLException {
        // Lists current and old rows newest first. A positive lastRecordCount adds a bound LIMIT,
        // zero or less returns all. fieldKey is matched exactly, so it must be in the normalised
        // form updateLog stores.
        JSONArray jsonArray = new JSONArray();

        String query = "SELECT * FROM " + TABLE_CUSTOMER_LOG + " WHERE customer_id=? AND field_key=? ORDER BY update_time DESC "
                + (lastRecordCount > 0 ? " LIMIT ?" : "");

        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, customerId);
            psSelect.setString(parameterIndex++, fieldKey);
            if (lastRecordCount > 0) {
                psSelect.setInt(parameterIndex, lastRecordCount);
            }

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    // Values blanked earlier come back as empty strings, because updateLog stores
                    // blanks that way.
                    JSONObject json = new JSONObject()
                            .put("uuid", rs.getString("field_uuid"))
                            .put("value", rs.getString("field_value"))
                            .put("date", TimeUtils.format(rs.getTimestamp("update_time"), "dd.MM.yyyy HH:mm:ss"))
                            .put("userId", rs.getInt("user_id"));
                    jsonArray.put(json);
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Получение значения параметра плательщика из лога изменений.
     *
     * @param customerId идентификатор плательщика
     * @param fieldKey   искомый параметр
     * @return значение параметра
     * @throws SQLException при ошибке самого SQL сервера
     */
    public String getCustomerParameter(int customerId, String fieldKey) throws SQLException {
        // Returns the value of the current row for the key, or null when there is none; if more
        // than one row were current, the last one read wins.
        String value = null;

        String query = "SELECT * FROM `" + TABLE_CUSTOMER_LOG + "` WHERE `customer_id`=? AND old=0 AND `field_key`=?";

        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            int parameterIndex = 1;
            psSelect.setInt(parameterIndex++, customerId);
            psSelect.setString(parameterIndex++, fieldKey);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    value = rs.getString("field_value");
                }
            }
        }

        return value;
    }

    /**
     * Удаление данных плательщика из БД.
     *
     * @param customerId идентификатор плательщика {@link Customer}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public void deleteCustomer(int customerId) throws SQLException {
        // Deletes the customer row, its history and its contract links as three separate
        // statements; customer_account rows are not touched, and any atomicity depends on the
        // caller's transaction.
        String queryDelete = "DELETE FROM " + TABLE_CUSTOMER + " WHERE id=?";
        String queryDeleteLog = "DELETE FROM " + TABLE_CUSTOMER_LOG + " WHERE customer_id=?";
        String queryDeleteLink = "DELETE FROM " + TABLE_CUSTOMER_LINK + " WHERE customer_id=?";

        try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
             PreparedStatement psDeleteLog = con.prepareStatement(queryDeleteLog);
             PreparedStatement psDeleteLink = con.prepareStatement(queryDeleteLink)) {

            psDelete.setInt(1, customerId);
            psDelete.executeUpdate();

            psDeleteLog.setInt(1, customerId);
            psDeleteLog.executeUpdate();

            psDeleteLink.setInt(1, customerId);
            psDeleteLink.executeUpdate();
        }
    }

    /**
     * Получение плательщика по лицевому счету.
     *
     * @param account лицевой счет
     * @return {@link Customer}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public Customer customerByCustomerAccount(long account) throws SQLException {
        // Looks the account up in customer_account and joins its customer; returns null when the
        // account does not exist, and the last row read wins if several match.
        Customer customer = null;

        String query = "SELECT * FROM " + TABLE_CUSTOMER_ACCOUNT + " AS ca LEFT JOIN " + TABLE_CUSTOMER + " AS c ON c.id=ca.customer_id WHERE ca.account=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setLong(1, account);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    customer = new Customer()
                            .setId(rs.getInt("id"))
                            .setCustomerType(
                                    Customer.CustomerType.defineType(rs.getString("type"))
                            )
                            .setData(rs.getString("data"));
                }
            }
        }

        return customer;
    }

    /**
     * Получение списка лицевых счетов плательщика.
     *
     * @param customerId идентификатор плательщика
     * @return список {@link CustomerAccount}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public List<CustomerAccount> customerAccounts(int customerId) throws SQLException {
        // An entry from the no-argument constructor always comes first, followed by the customer's
        // accounts in ascending order, each starting with a contract count of 0.
        List<CustomerAccount> accounts = new ArrayList<>();
        accounts.add(new CustomerAccount());

        String querySelect = "SELECT * FROM `" + TABLE_CUSTOMER_ACCOUNT + "` WHERE `customer_id`=? ORDER BY `account`";
        // Counts only links started before now and still open, grouped by the account recorded on
        // the link.
        String querySelectCount = "SELECT `account`, COUNT(*) FROM `" + TABLE_CUSTOMER_LINK + "` WHERE `customer_id`=? AND `date_from`<now() AND `date_to` IS NULL GROUP BY `account`";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psSelectCount = con.prepareStatement(querySelectCount)) {
            psSelect.setInt(1, customerId);

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    accounts.add(new CustomerAccount(rs.getLong("account"), 0));
                }
            }

            psSelectCount.setInt(1, customerId);
            try (ResultSet rs = psSelectCount.executeQuery()) {
                while (rs.next()) {
                    long account = rs.getLong(1);
                    int count = rs.getInt(2);

                    // Sets the count on every list entry with that account number, including the
                    // leading entry when its account equals the grouped value.
                    accounts.stream().filter(a -> a.getAccount() == account).forEach(a -> a.setContractCount(count));
                }
            }
        }

        return accounts;
    }

    /**
     * Добавление лицевого счета.
     *
     * @param customerId идентификатор плательщика
     * @param account    лицевой счет
     * @param userId     идентификатор пользователя
     * @return {@link CustomerAccount}
     * @throws SQLException при ошибке самого SQL сервера
     */
    public CustomerAccount customerAccountAdd(int customerId, long account, int userId) throws SQLException {
        // Assigns an account to the customer. Settings choose the mode (default max) and, for free
        // mode, the lowest number to consider (default 0). In free mode with account 0 a free
        // number is chosen; then a released row with this number is claimed, or a new row is
        // inserted.
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setAccount(account);
        long freeStart = Setup.getSetup().getLong("customer.account.mode.free.start", 0);
        String accountMode = Setup.getSetup().get("customer.account.mode", "max");

        // Walks accounts at or above the start in order, with @account holding the previous
        // number: a is the previous, b the current. For 5, 6, 8 the rows are (NULL,5), (5,6),
        // (6,8) and the result is 7. The first row has a NULL a and never matches, so a gap below
        // the lowest account in range is not offered.
        String querySelect = "SELECT a+1 FROM (SELECT @account a, @account := `account` b FROM `" + TABLE_CUSTOMER_ACCOUNT + "`, (SELECT @account := NULL)T WHERE `account`>=? ORDER BY `account`)T WHERE a+1<>b LIMIT 1";
        String queryInsert = "INSERT `" + TABLE_CUSTOMER_ACCOUNT + "` SET "
                + (account <= 0 && !"free".equals(accountMode) ? "" : "`account`=?, ")
                + "`customer_id`=?, `user_id`=?";
        // Claims a row whose customer_id is 0, which is how customerAccountDelete releases an
        // account.
        String queryUpdate = "UPDATE customer_account SET `customer_id`=? WHERE `account`=? AND `customer_id`=0";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
             PreparedStatement psInsert = con.prepareStatement(queryInsert, Statement.RETURN_GENERATED_KEYS)) {
            if (account == 0 && "free".equals(accountMode)) {
                psSelect.setLong(1, freeStart);
                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        // LIMIT 1 yields at most one row; with no row account stays 0 and the
                        // fallback below applies.
                        account = rs.getLong(1);
                    }
                }
                // No gap was found at or above the start, so the next number after the highest
                // account is taken, or the start itself when there are no accounts there; a zero
                // result falls back to 1.
                if (account == 0) {
                    try (PreparedStatement psMax = con.prepareStatement("SELECT MAX(`account`) FROM `" + TABLE_CUSTOMER_ACCOUNT + "` WHERE `account`>=?")) {
                        psMax.setLong(1, freeStart);
                        try (ResultSet rs = psMax.executeQuery()) {
                            if (rs.next()) {
                                long max = rs.getLong(1);
                                account = rs.wasNull() ? freeStart : max + 1;
                            }
                        }
                    }
                }
                if (account == 0) {
                    account = 1;
                }
            }

            customerAccount.setAccount(account);

            boolean update = false;
            if (account > 0) {
                psUpdate.setInt(1, customerId);
                psUpdate.setLong(2, account);
                update = psUpdate.executeUpdate() > 0;
            }

            if (!update) {
                int index = 1;
                if (account > 0) {
                    psInsert.setLong(index++, account);
                }
                psInsert.setInt(index++, customerId);
                psInsert.setInt(index++, userId);
                psInsert.executeUpdate();

                // After an insert the returned account is replaced with the generated key read
                // from the statement.
                customerAccount.setAccount(ServerUtils.lastInsertLongId(psInsert));
            }
        }

        return customerAccount;
    }

    /**
     * Удаление лицевого счета.
     *
     * @param customerId идентификатор плательщика
     * @param account    лицевой счет
     * @throws SQLException при ошибке самого SQL сервера
     */
    public void customerAccountDelete(int customerId, long account) throws SQLException {
        // Refuses with SQLException when the customer has links started before now and still open
        // that use this account. Otherwise the account row is kept with customer_id set to 0, so
        // customerAccountAdd can hand it out again.
        String querySelect = "SELECT count(*) FROM `" + TABLE_CUSTOMER_LINK + "` WHERE `account`=? AND `customer_id`=? AND date_from<now() AND date_to IS NULL";
        String queryUpdate = "UPDATE `" + TABLE_CUSTOMER_ACCOUNT + "` SET customer_id=0 WHERE account=?";
        try (PreparedStatement psSelect = con.prepareStatement(querySelect); PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
            psSelect.setLong(1, account);
            psSelect.setInt(2, customerId);
            try (ResultSet rs = psSelect.executeQuery()) {
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt(1);
                }

                if (count > 0) {
                    // The message says deletion is not possible because contracts are still
                    // linked, with their count.
                    throw new SQLException("Удаление не возможно, есть привязанные договора (" + count + " дог.)");
                }

                psUpdate.setLong(1, account);
                psUpdate.executeUpdate();
            }
        }
    }

    /**
     * Изменение лицевого счета.
     *
     * @param customerId идентификатор плательщика
     * @param contractId идентификатор договора
     * @param account    лицевой счет
     * @throws SQLException при ошибке самого SQL сервера
     */
    public void customerAccountSet(int customerId, int contractId, long account) throws SQLException {
        // Sets the account on the contract's open link for this customer. It uses date_from<=now,
        // whereas the counting queries in customerAccounts and customerAccountDelete use
        // date_from<now, so a link starting exactly now is updated here but not counted there.
        String queryUpdate = "UPDATE customer_link SET `account`=? WHERE `customer_id`=? AND `contract_id`=? AND `date_from`<=now() AND `date_to` IS NULL";
        try (PreparedStatement ps = con.prepareStatement(queryUpdate)) {
            ps.setLong(1, account);
            ps.setInt(2, customerId);
            ps.setInt(3, contractId);
            ps.executeUpdate();
        }
    }
}
