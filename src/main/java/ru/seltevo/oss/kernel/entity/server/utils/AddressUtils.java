/*
 * Rebuilds the formatted address text stored for contract address parameters, and offers helpers
 * to build, format and import address data. Each onUpdate method queues a task on one shared
 * executor. The task borrows a pooled connection, prepares its lookup and update statements in
 * init, selects the parameters tied to the changed city, street, area, quarter or house, fills an
 * AddressStruct for each row and writes the text from getAddress back to
 * contract_parameter_type_2. It then returns the connection and finally runs the optional
 * callback. getAddress expands a pattern of parenthesized groups and drops any group whose macro
 * has no value; the import methods split pasted text into lines and insert only rows not yet
 * present.
 */
package ru.seltevo.oss.kernel.entity.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Класс, содержащий API для обновления данных адреса
 */
public class AddressUtils extends BGLogger {

    /**
     * Each parenthesized group holds one macro plus its separator text, and getAddress drops the
     * whole group when that macro has no value, so separators never dangle. With only city and
     * street set, this pattern yields the city title, a comma and the street title. Parentheses
     * serve only as group delimiters, so the rendered address can never contain a literal
     * parenthesis.
     */
    public static final String ADDRESS_FORMAT = "(${index}, )(${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";

    /**
     * One pool serves every update task from all onUpdate methods. When the pool rejects a task,
     * the handler calls put on the pool's queue, which blocks the submitting thread until there is
     * room, so the task is not discarded.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool(
            "AddressUpdater", null, null, 1, 30,
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException ex) {
                        // Thread.interrupted clears the interrupt flag; the rejected task is then
                        // only logged and never queued.
                        Thread.interrupted();
                        error(ex);
                    }
                }
            }
    );

    /**
     * Base class for the one-shot update tasks. It holds the connection and prepared statements
     * created by init, plus title caches. A fresh instance is made for each update, so the caches
     * live for one run only. init must run before any lookup, because the statement fields are
     * null until then.
     */
    private static abstract class UpdateAddressInfoThread implements Runnable {
        /**
         * Each cache maps an id to its formatted title, so many parameters sharing one city,
         * street, quarter or area cost a single query per id.
         */
        private final HashMap<Integer, String> cityes = new HashMap<>();
        private final HashMap<Integer, String> streets = new HashMap<>();
        private final HashMap<Integer, String> quarters = new HashMap<>();
        private final HashMap<Integer, String> areas = new HashMap<>();

        protected final Setup setup;
        /**
         * Borrowed from the pool in init and handed back by each run's finally block through
         * ServerUtils.closeConnection.
         */
        protected Connection con;

        protected PreparedStatement streetPS;
        protected PreparedStatement quarterPS;
        protected PreparedStatement areaPS;
        protected PreparedStatement cityPS;
        /**
         * Writes the formatted text into contract_parameter_type_2.address for one row, keyed by
         * cid and pid.
         */
        protected PreparedStatement updatePS;

        public UpdateAddressInfoThread(Setup setup) {
            this.setup = setup;
        }

        /**
         * If preparing fails, the SQLException is only logged and the method returns normally,
         * leaving the statements after the failing one null.
         */
        protected void init(){
            con = setup.getDBConnectionFromPool();
            try {
                streetPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_street WHERE id=?");
                quarterPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_quarter WHERE id=?");
                areaPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_area WHERE id=?");
                cityPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_city WHERE id=?");
                updatePS = con.prepareStatement("UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?");
            } catch (SQLException ex) {
                error(ex);
            }
        }

        protected final String getCity(int id) throws SQLException {
            return getCityItem(id, cityes, cityPS);
        }

        protected final String getStreet(int id) throws SQLException {
            return getCityItem(id, streets, streetPS);
        }

        protected final String getQuarter(int id) throws SQLException {
            return getCityItem(id, quarters, quarterPS);
        }

        protected final String getArea(int id) throws SQLException {
            return getCityItem(id, areas, areaPS);
        }

        /**
         * Returns the cached title when present. Otherwise it binds the id, runs the given
         * statement and caches the result only when a row exists. An id with no row yields null
         * and is queried again on every call. For example, a NULL id column read by getInt arrives
         * as 0, and when no row has id 0 the result is null.
         */
        private final String getCityItem(final int id, final Map<Integer, String> items, final PreparedStatement ps) throws SQLException {
            String result = items.get(id);
            if (result == null){
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()){
                        // Passes the prefix (column 2), title (column 1) and suffix (column 3) in
                        // that order, as every toTitle call in this class does.
                        result = AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3));
                        items.put(id, result);
                    }
                }
            }
            return result;
        }

        /**
         * Falls back through addrs.format.pattern.<key><pid>, then addrs.format.<key><pid>, then
         * addrs.format, then ADDRESS_FORMAT. For key home and parameter 7, the first setting tried
         * is addrs.format.pattern.home7. A null format_key is concatenated as the text null,
         * giving addrs.format.pattern.null7.
         */
        protected final String getAddressFormat(String keyPrefix, int parameterId) {
            return setup.get("addrs.format.pattern." + keyPrefix + parameterId, setup.get("addrs.format." + keyPrefix + parameterId, setup.get("addrs.format", ADDRESS_FORMAT)));
        }

        /**
         * Closes the five statements prepared by init; the connection is closed separately by the
         * caller's finally block.
         */
        protected void closePrepareStatements() throws SQLException {
            streetPS.close();
            quarterPS.close();
            areaPS.close();
            cityPS.close();
            updatePS.close();
        }
    }

    /**
     * Queues a rebuild of every parameter whose house lies on a street of this city, with no
     * completion callback.
     */
    public static void onUpdateAddressCity(
            final Setup setup, final int cityId) {
        onUpdateAddressCity(setup, cityId, null );
    }

    /**
     * Returns once the task is handed to the executor, possibly after waiting in the rejection
     * handler; the work itself runs later on a pool thread. The callable, when given, runs after
     * the connection is returned, whether or not the update succeeded.
     */
    public static void onUpdateAddressCity(
            final Setup setup, final int cityId, final Callable<?> callable) {
        executor.execute(new UpdateAddressInfoThread(setup) {
            @Override
            public void run() {
                try {
                    init();
                    // Reads the city through cityPS directly instead of getCity, because its title
                    // is needed once to seed the struct that every row reuses.
                    cityPS.setInt(1, cityId);
                    ResultSet rs = cityPS.executeQuery();
                    if (rs.next()) {
                        // One AddressStruct is reused for all rows. The city stays fixed, and
                        // every other field used below is overwritten on each row, so no value
                        // carries over from one parameter to the next. Country is never set here.
                        AddressStruct addressStruct = new AddressStruct()
                                .setCity(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)));
                        rs.close();

                        // Joins each address parameter to its house and that house's street,
                        // keeping only streets whose cityid matches. house.* supplies the
                        // quarterid, street_id, areaid, box_index, house and frac columns read
                        // below.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, param.format_key FROM contract_parameter_type_2 as param "
                                + "LEFT JOIN address_house as house ON house.id=param.hid "
                                + "LEFT JOIN address_street as street ON street.id=house.street_id "
                                + "WHERE street.cityid=?";

                        try (PreparedStatement ps = con.prepareStatement(query)) {
                            ps.setInt(1, cityId);
                            try (ResultSet paramRs = ps.executeQuery()) {
                                while (paramRs.next()) {
                                    final int pid = paramRs.getInt("pid");
                                    // getInt returns 0 for SQL NULL. Values of 0 or below become
                                    // null a few lines down, so the pod and floor groups vanish
                                    // from the address.
                                    final int podInt = paramRs.getInt("param.pod");
                                    final int floorInt = paramRs.getInt("floor");
                                    addressStruct.setQuarter(getQuarter(paramRs.getInt("quarterid")));
                                    addressStruct.setStreet(getStreet(paramRs.getInt("street_id")));
                                    addressStruct.setArea(getArea(paramRs.getInt("areaid")));
                                    addressStruct.setIndex(paramRs.getString("box_index"));
                                    // The house number is read as an int, so a missing number
                                    // becomes "0", which getAddress clears to null.
                                    addressStruct.setHouse(String.valueOf(paramRs.getInt("house")));
                                    addressStruct.setFrac(paramRs.getString("frac"));
                                    addressStruct.setFlat(paramRs.getString("flat"));
                                    addressStruct.setRoom(paramRs.getString("room"));
                                    addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                                    addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                                    addressStruct.setComment(paramRs.getString("param_comment"));
                                    // The pattern is resolved per row from that parameter's
                                    // format_key and pid, so two parameters on the same house can
                                    // render differently.
                                    updatePS.setString(1, AddressUtils.getAddress(getAddressFormat(paramRs.getString("format_key"), pid), addressStruct));
                                    updatePS.setInt(2, paramRs.getInt("cid"));
                                    updatePS.setInt(3, pid);
                                    updatePS.executeUpdate();
                                }
                            }
                        }
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    error(ex);
                } finally {
                    // Runs even after an SQLException, so the pooled connection is returned on
                    // every path out of the try.
                    ServerUtils.closeConnection(con);
                }
                try {
                    // Sits outside the first try, so the callback runs even when the update
                    // failed; any exception it throws is logged and swallowed.
                    if (callable != null) callable.call();
                } catch (Exception ex) {
                    error(ex);
                }
            }
        });
    }

    /**
     * Same as the three-argument form, without a callback.
     */
    public static void onUpdateAddressStreet(
            final Setup setup, final int streetId) {
        onUpdateAddressStreet(setup, streetId, null);
    }

    /**
     * The street title is fixed for the task. The city is resolved per row through street.cityid
     * and the cache, and area and quarter come from the house row.
     */
    public static void onUpdateAddressStreet(
            final Setup setup, final int streetId, final Callable<?> callable) {
        executor.execute(new UpdateAddressInfoThread(setup) {
            @Override
            public void run() {
                try {
                    init();
                    streetPS.setInt(1, streetId);
                    ResultSet rs = streetPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = new AddressStruct()
                                .setStreet(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)));
                        rs.close();
                        // Filters on house.street_id and still joins the street so that cityid is
                        // available for each row.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, "
                                + "street.cityid, param.format_key "
                                + " FROM contract_parameter_type_2 as param "
                                + "LEFT JOIN address_house as house ON house.id=param.hid "
                                + "LEFT JOIN address_street AS street ON house.street_id = street.id "
                                + "WHERE house.street_id=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, streetId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            // Goes through the cache, so all houses of one city cost a single city
                            // query.
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                        ps.close();
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }
                try {
                    if (callable != null) callable.call();
                } catch (Exception ex) {
                    error(ex);
                }
            }
        });
    }

    /**
     * Same as the three-argument form, without a callback.
     */
    public static void onUpdateAddressArea(
            final Setup setup, final int areaId) {
        onUpdateAddressArea(setup, areaId, null);
    }

    /**
     * Only the area title is fixed for this task; city, street and quarter are resolved per row
     * from the house and street columns.
     */
    public static void onUpdateAddressArea(
            final Setup setup, final int areaId, final Callable<?> callable) {
        executor.execute(new UpdateAddressInfoThread(setup) {
            @Override
            public void run() {
                try {
                    init();

                    areaPS.setInt(1, areaId);
                    ResultSet rs = areaPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = new AddressStruct()
                                .setArea(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)));
                        rs.close();
                        // Selects every parameter on a house with this areaid, joining the street
                        // only to obtain cityid.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, "
                                + "street.cityid, param.format_key "
                                + " FROM contract_parameter_type_2 as param "
                                + "LEFT JOIN address_house as house ON house.id=param.hid "
                                + "LEFT JOIN address_street AS street ON house.street_id = street.id "
                                + "WHERE house.areaid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, areaId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setStreet(getStreet(rs.getInt("street_id")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                        ps.close();

                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }
                try {
                    if (callable != null) callable.call();
                } catch (Exception ex) {
                    error(ex);
                }
            }
        });
    }

    /**
     * Same as the three-argument form, without a callback.
     */
    public static void onUpdateAddressQuarter(
            final Setup setup, final int quarterId) {
        onUpdateAddressQuarter(setup, quarterId, null);
    }

    /**
     * Protected, unlike the other callback overloads, so outside this package and subclasses only
     * the two-argument form can be called.
     */
    protected static void onUpdateAddressQuarter(
            final Setup setup, final int quarterId, final Callable<?> callable) {
        executor.execute(new UpdateAddressInfoThread(setup) {
            @Override
            public void run() {
                try {
                    init();

                    quarterPS.setInt(1, quarterId);
                    ResultSet rs = quarterPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = new AddressStruct()
                                .setQuarter(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)));
                        rs.close();
                        // Selects every parameter on a house with this quarterid; city, area and
                        // street are looked up per row.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment,"
                                + "street.cityid, param.format_key "
                                + "FROM contract_parameter_type_2 as param "
                                + "LEFT JOIN address_house as house ON house.id=param.hid "
                                + "LEFT JOIN address_street AS street ON house.street_id = street.id "
                                + "WHERE house.quarterid=? ";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, quarterId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setStreet(getStreet(rs.getInt("street_id")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                        ps.close();
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }
                try {
                    if (callable != null) callable.call();
                } catch (Exception ex) {
                    error(ex);
                }
            }
        });
    }

    public static void onUpdateHouse(
            final Setup setup, final int hid) {
        onUpdateHouse(setup, hid, null);
    }

    /**
     * Builds the house-level part of the struct once, then updates each parameter on that house by
     * overwriting only flat, room, pod, floor and comment.
     */
    public static void onUpdateHouse(
            final Setup setup, final int hid, final Callable<?> callable) {
        executor.execute(new UpdateAddressInfoThread(setup) {
            @Override
            public void run() {
                try {
                    init();

                    // hid is an int, so concatenating it into the SQL always yields a plain
                    // number.
                    StringBuilder query = new StringBuilder("SELECT house.*, street.cityid FROM address_house as house ")
                            .append(" LEFT JOIN address_street AS street ON house.street_id = street.id ")
                            .append("WHERE house.id=").append(hid);
                    AddressStruct addressStruct = null;
                    try (Statement st = con.createStatement();
                         ResultSet rs = st.executeQuery(query.toString())) {
                        if (rs.next()) {
                            // Fills every house-level field once from the single house row; the
                            // city is taken through the street join.
                            addressStruct = new AddressStruct()
                                    .setCity(getCity(rs.getInt("street.cityid")))
                                    .setArea(getArea(rs.getInt("areaid")))
                                    .setQuarter(getQuarter(rs.getInt("quarterid")))
                                    .setStreet(getStreet(rs.getInt("street_id")))
                                    .setIndex(rs.getString("box_index"))
                                    .setHouse(String.valueOf(rs.getInt("house")))
                                    .setFrac(rs.getString("frac"));
                        }
                    }
                    // When no house row matches, no parameter is updated and the task goes
                    // straight to closing its statements.
                    if (addressStruct != null) {
                        query.setLength(0);
                        // Only parameter-level columns are needed now, since the house fields are
                        // already in the struct.
                        query.append("SELECT param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment AS param_comment, param.format_key ")
                                .append("FROM contract_parameter_type_2 AS param ")
                                .append("WHERE param.hid=").append(hid);

                        try (Statement st = con.createStatement();
                             ResultSet rs = st.executeQuery(query.toString())) {

                            while (rs.next()) {
                                final int pid = rs.getInt("pid");
                                final int podInt = rs.getInt("param.pod");
                                final int floorInt = rs.getInt("floor");
                                addressStruct.setFlat(rs.getString("flat"));
                                addressStruct.setRoom(rs.getString("room"));
                                addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                                addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                                addressStruct.setComment(rs.getString("param_comment"));
                                updatePS.setString(1, AddressUtils.getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                                updatePS.setInt(2, rs.getInt("cid"));
                                updatePS.setInt(3, pid);
                                updatePS.executeUpdate();
                            }
                            // updatePS is closed here and again by closePrepareStatements; JDBC
                            // defines closing an already closed statement as having no effect.
                            updatePS.close();
                        }
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }
                try {
                    if (callable != null) callable.call();
                } catch (Exception ex) {
                    error(ex);
                }
            }
        });
    }

    /**
     * Получение адреса из настроечного параметра и структуры адреса
     *
     * @param setup
     * @param addressStruct
     * @return
     */
    @Deprecated
    public static final String getAddress(Preferences setup, AddressStruct addressStruct) {
        // Uses the format key default, so the first setting tried is addrs.format.pattern.default.
        return getAddress(setup, addressStruct, "default");
    }

    /**
     * Uses the same fallback chain as getAddressFormat, but keyed by formatKey alone, with no
     * parameter id appended.
     */
    public static final String getAddress(Preferences setup, AddressStruct addressStruct, String formatKey) {
        String addressFormat = setup.get("addrs.format.pattern." + formatKey, setup.get("addrs.format." + formatKey, setup.get("addrs.format", ADDRESS_FORMAT)));
        return getAddress(addressFormat, addressStruct);
    }

    /**
     * Получение структуры адреса по параметрам
     *
     * @param con
     * @param houseId
     * @param attrAddress
     * @return структура
     * @throws BGException
     */
    public static final AddressStruct getAddressStruct(Connection con, int houseId, EntityAttrAddress attrAddress) throws BGException {
        // Entrance and floor below 1 become empty strings and drop out of the address.
        return getAddressStruct(con, houseId, attrAddress.getFlat(), attrAddress.getRoom(), attrAddress.getPod() < 1 ? "" : String.valueOf(attrAddress.getPod()),
                attrAddress.getFloor() < 1 ? "" : String.valueOf(attrAddress.getFloor()), attrAddress.getComment());
    }

    /**
     * Получение структуры адреса по параметрам
     *
     * @param houseId
     * @param flat
     * @param room
     * @param pod
     * @param floor
     * @param comment
     * @return структура
     * @throws BGException
     */
    public static final AddressStruct getAddressStruct(Connection con, int houseId, String flat, String room, String pod, String floor, String comment) throws BGException {
        // HouseDao is closed by try-with-resources once the struct is built. Country, city and
        // street fall back to an empty string when absent, while area and quarter fall back to
        // null.
        try (HouseDao houseDao = new HouseDao(con)) {
            House house = houseDao.get(houseId);

            return new AddressStruct()
                    .setIndex(house.getPostIndex())
                    .setCountry(house.optCountry().map(IdTitle::getTitle).orElse(""))
                    .setCity(house.optCity().map(IdTitle::getTitle).orElse(""))
                    .setArea(house.optArea().map(IdTitle::getTitle).orElse(null))
                    .setQuarter(house.optQuarter().map(IdTitle::getTitle).orElse(null))
                    .setStreet(house.optStreet().map(IdTitle::getTitle).orElse(""))
                    .setHouse(String.valueOf(house.getHouse()))
                    .setFrac(house.getFrac())
                    .setFlat(flat)
                    .setRoom(room)
                    .setPod(pod)
                    .setFloor(floor)
                    .setComment(comment);
        }
    }

    /**
     * Получение адреса из строки форматирования адреса и структуры адреса
     *
     * @param pattern формат
     * @param addressStruct структура
     * @return
     */
    public static final String getAddress(final String pattern, AddressStruct addressStruct) {
        // Mutates the caller's struct: the two "not specified" titles for area and quarter become
        // null, and house "0" becomes null. Their groups therefore drop out of the result, and the
        // caller keeps the cleared values.
        if ("Не указано".equals(addressStruct.getArea()) || "Не указан".equals(addressStruct.getArea())) {
            addressStruct.setArea(null);
        }
        if ("Не указано".equals(addressStruct.getQuarter()) || "Не указан".equals(addressStruct.getQuarter())) {
            addressStruct.setQuarter(null);
        }
        if ("0".equals(addressStruct.getHouse())) {
            addressStruct.setHouse(null);
        }

        // Splitting on "(" and then on ")" turns each group, and each piece of text between
        // groups, into its own list entry without the parentheses; empty pieces are skipped. For
        // ADDRESS_FORMAT the first two entries are "${index}, " and "${city}".
        List<String> addressParts = new ArrayList<>();
        for (String section : pattern.split("\\(")) {
            if (!section.isEmpty()) {
                for (String part : section.split("\\)")) {
                    if (!part.isEmpty()) {
                        addressParts.add(part);
                    }
                }
            }
        }

        // Each key is replaced across all entries. An entry holding two macros is emptied as soon
        // as either of them has no value, even if the other has one.
        replaceMacros("index", addressStruct.getIndex(), addressParts);
        replaceMacros("country", addressStruct.getCountry(), addressParts);
        replaceMacros("city", addressStruct.getCity(), addressParts);
        replaceMacros("area", addressStruct.getArea(), addressParts);
        replaceMacros("quarter", addressStruct.getQuarter(), addressParts);
        replaceMacros("street", addressStruct.getStreet(), addressParts);
        replaceMacros("house", addressStruct.getHouse(), addressParts);
        replaceMacros("frac", addressStruct.getFrac(), addressParts);
        replaceMacros("flat", addressStruct.getFlat(), addressParts);
        replaceMacros("room", addressStruct.getRoom(), addressParts);
        replaceMacros("pod", addressStruct.getPod(), addressParts);
        replaceMacros("floor", addressStruct.getFloor(), addressParts);
        replaceMacros("comment", addressStruct.getComment(), addressParts);
        // Extra keys from getParamMap are replaced last, so a pattern can use macros beyond the
        // built-in ones. A macro whose key is never supplied stays in the output as literal ${...}
        // text.
        for (Map.Entry<String, String> entry : addressStruct.getParamMap().entrySet()) {
            replaceMacros(entry.getKey(), entry.getValue(), addressParts);
        }

        // Joins the surviving entries with no separator, because the separators live inside the
        // groups.
        return addressParts.stream().collect(Collectors.joining());
    }

    /**
     * Every entry containing ${key} is replaced by its expanded text, or by an empty string when
     * Utils.notEmptyString rejects the value, which removes the group. For example, with flat "12"
     * the entry ", кв. ${flat}" becomes ", кв. 12"; with flat null it becomes "".
     */
    private static void replaceMacros(String key, String value, List<String> addressParts) {
        if (addressParts != null && key != null) {
            for (int index = 0; index < addressParts.size(); index++) {
                String macros = "${" + key + "}";
                String result = "";
                if (addressParts.get(index).indexOf(macros) > -1) {
                    if (Utils.notEmptyString(value)) {
                        result = addressParts.get(index).replace(macros, value);
                    }
                    addressParts.set(index, result);
                }
            }
        }
    }

    /**
     * Выделение фракции из номера дома (всё, начиная с первого нецифрового символа)
     *
     * @param values
     * @return
     */
    public static String getHouseFrac(String values) {
        // Returns the rest of the string from the first non-digit on: "12b" gives "b", "12" gives
        // "" and "b5" gives "b5". Null or empty input gives "".
        String result = "";
        if (values != null && !values.isEmpty()) {
            for (int i = 0; i < values.length(); i++) {
                if (!Character.isDigit(values.charAt(i))) {
                    result = values.substring(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Выделение номера дома из строки (номер дома + фракция)
     *
     * @param values
     * @return
     */
    public static String getHouse(String values) {
        // Collects leading digits only: "12b" gives "12", "b5" gives "" and null gives "". For any
        // non-null input, this result followed by getHouseFrac of the same string reproduces the
        // input.
        StringBuilder buf = new StringBuilder("");
        if (values != null && !values.isEmpty()) {
            for (int i = 0; i < values.length(); i++) {
                char _char = values.charAt(i);
                if (!Character.isDigit(_char)) {
                    break;
                }
                buf.append(_char);
            }
        }
        return buf.toString();
    }

    /**
     * Вставка номеров домов и фракций в БД
     *
     * @param con
     * @param table
     * @param id
     * @param data
     * @throws ru.seltevo.bgbilling.common.BGException
     */
    public static void importHouseData(final Connection con, final String table, final int id, final String data) throws BGException, BGMessageException {
        // The table name is concatenated into both statements, so it must name a table with
        // street_id, house and frac columns. The street id is bound once and reused for every
        // line.
        try (PreparedStatement psSelect = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE street_id=? AND house=? AND frac=?");
             PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + table + " SET street_id=?, house=?, frac=?")) {
            psSelect.setInt(1, id);
            psInsert.setInt(1, id);
            // Each line is split the same way as getHouse and getHouseFrac: leading digits go to
            // house, and everything from the first non-digit goes to frac. "15/2" gives house "15"
            // and frac "/2". An empty line gives two empty strings and is still checked and
            // possibly inserted, and a trailing carriage return stays in frac.
            for (String line : data.split("\n")) {
                String house = "";
                String frac = "";
                boolean digit = true;
                for (char ch : line.toCharArray()) {
                    if (digit && Character.isDigit(ch)) {
                        house += ch;
                    } else {
                        digit = false;
                        frac += ch;
                    }
                }
                psSelect.setString(2, house);
                psSelect.setString(3, frac);
                // COUNT(*) returns one row, so insert ends up true exactly when no row with this
                // street, house and frac exists. A line repeated in the same data is skipped once
                // its first copy has been inserted through the same connection.
                boolean insert = false;
                try (ResultSet resultSet = psSelect.executeQuery()) {
                    while (resultSet.next()) {
                        insert = resultSet.getInt(1) == 0;
                    }
                }
                if (insert) {
                    psInsert.setString(2, house);
                    psInsert.setString(3, frac);
                    psInsert.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            // Any SQLException from preparing, counting or inserting is wrapped in BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Вставка населенных пунктов, городов, районов, улиц и кварталов в БД
     *
     * @param con
     * @param addressEntityType тип объекта адреса
     * @param parentName
     * @param id
     * @param data
     * @throws ru.seltevo.bgbilling.common.BGException
     */
    public static void importData(final Connection con, final AddressEntityType addressEntityType, final String parentName,
            final int id, final String data) throws BGException, BGMessageException {
        // The table and parent column names are concatenated into the SQL, so both must be real
        // identifiers for this entity type.
        final String table = addressEntityType.getTableName();
        // Matches optional leading space, a lowercase Cyrillic word ending in a dot as the prefix,
        // optional space, and then the rest of the line as the title. "ул. Садовая" gives prefix
        // "ул." and title "Садовая". A capitalised or Latin prefix does not match, so the whole
        // line becomes the title with an empty prefix.
        final Pattern pattern = Pattern.compile("^\\s*([а-яё]+\\.)\\s*(.+)$");
        // для типа HOUSE поле title_prefix не заполняется
        String insertQuery = addressEntityType.equals(AddressEntityType.HOUSE) ? "INSERT INTO " + table + " SET title=?, " + parentName + "=?" :
                "INSERT INTO " + table + " SET title=?, " + parentName + "=?, title_prefix=?";
        // Existence is checked by title alone across the whole table, so a title already present
        // under any parent is not inserted again.
        try (PreparedStatement psSelect = con.prepareStatement(
                "SELECT COUNT(*) FROM " + table + " WHERE title=?");
             PreparedStatement psInsert = con.prepareStatement(insertQuery)) {
            // The parent id is bound once and stays set for every insert in the loop.
            psInsert.setInt(2, id);
            for (String line : data.split("\n")) {
                String prefix = ""; // не используется для типа HOUSE
                String value;
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    prefix = m.group(1);
                    value = m.group(2);
                } else {
                    value = line;
                }
                psSelect.setString(1, value);
                boolean insert = false;
                // As with importHouseData, COUNT(*) yields one row, so insert is true only when
                // the title is absent.
                ResultSet resultSet = psSelect.executeQuery();
                while (resultSet.next()) {
                    insert = resultSet.getInt(1) == 0;
                }
                resultSet.close();
                if (insert) {
                    psInsert.setString(1, value);
                    // в запросе для типа HOUSE нет третьего параметра (title_prefix)
                    if (!addressEntityType.equals(AddressEntityType.HOUSE)) {
                        psInsert.setString(3, prefix);
                    }
                    psInsert.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
