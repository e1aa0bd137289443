/*
 * Implements the DirectoryService web service. It covers version lookup, guarded deletion of
 * address directory entries and a few other directory tables, and list, get, update and delete for
 * tariff option groups, contract groups and contract comment patterns. Every operation except
 * getVersion runs inside the inherited tryCall or tryReturn with a connection from getConnection.
 * The address deletes run their own SQL, and the rest hand the work to DAO classes. Deletes first
 * check for referencing rows and refuse with a BGMessageException when any remain.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.TariffOptionGroupDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService")
public class DirectoryServiceImpl extends AbstractService implements DirectoryService
{
    @Override
    public long getVersion( Class< ? extends Id > directoryItemClass, int moduleId )
        throws BGException
    {
        // Delegates straight to ServerDirectoryFactory, with no connection and no tryCall wrapper.
        return ServerDirectoryFactory.getVersion( directoryItemClass, moduleId );
    }

    @Override
    public void addressHouseDelete(int id) throws BGException 
    {
        tryCall(() -> {
            // A negative id is silently ignored; zero and above go ahead.
            if (id >= 0)
            {
                try (Connection con = getConnection()) 
                {
                    // Counts contract address parameter rows whose hid is this house. Any match
                    // aborts with a message that the address is in use, before anything is
                    // deleted.
                    String query = "SELECT count(*) FROM " + ContractParameterPrefType.TYPE_ADDRESS.getTableName() + " WHERE hid=?";
                    try (PreparedStatement ps  = con.prepareStatement(query)) 
                    {
                        ps.setInt(1, id);
                        try (ResultSet rs = ps.executeQuery()) 
                        {
                            if (rs.next()) 
                            {
                                if (rs.getInt(1) > 0) 
                                {
                                    throw new BGMessageException("Удаление невозможно, такой адрес используется");
                                }
                            }
                        }
                    }

                    query = "DELETE FROM address_house WHERE id=?";
                    try (PreparedStatement ps = con.prepareStatement(query)) 
                    {
                        ps.setInt(1, id);

                        ps.executeUpdate();
                    }
                }
            }
        });
    }

    @Override
    public void addressDirectoryDelete(final int id, final int mode, final String flag) throws BGException
    {
        tryCall(() -> {
            // A mode with no table returns quietly, with no error and no deletion.
            final String table = getTable(mode);
            if (table == null) return;

            boolean fl = mode == 0 || mode == 1 || mode == 9 || mode == 11 || mode == 15;
            try (Connection con = getConnection()) 
            {
                // Area, quarter and street entries may be deleted only when no house row points at
                // them. For example, the STREET code with id 42 runs SELECT count(*) FROM
                // address_house WHERE street_id=42.
                if (mode == AddressEntityType.AREA.getCode() || mode == AddressEntityType.QUARTER.getCode() || mode == AddressEntityType.STREET.getCode()) 
                {
                    String query = "SELECT count(*) FROM address_house WHERE ";
                    if (mode == AddressEntityType.AREA.getCode()) 
                        query += "areaid";
                    else if (mode == AddressEntityType.QUARTER.getCode()) 
                        query += "quarterid";
                    else if (mode == AddressEntityType.STREET.getCode()) 
                        query += "street_id";
                    query += "="+id;

                    // check returns true only when the count is 0, and that result replaces the
                    // starting value of fl.
                    fl = check(con, query);
                } 
                else if (mode == AddressEntityType.CITY.getCode()) 
                {
                    fl = cityCheck(con, id, "area");
                    // The non-short-circuit & runs all three city checks even after one fails. The
                    // result is true only if no house is linked to any of the city's areas,
                    // quarters or streets.
                    fl = fl & cityCheck(con, id, "quarter");
                    fl = fl & cityCheck(con, id, "street");
                }

                // Modes 0, 1, 9, 11 and 15 start with fl true. For any other mode besides area,
                // quarter, street and city, fl stays false, and that delete is refused here.
                if (!fl) 
                    throw new BGMessageException("Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.");

                // Only the flag value new removes the entry's address parameters through
                // ParameterDao, before the row itself goes. A null flag or any other value skips
                // this step.
                if (flag != null && flag.equals("new")) 
                {
                    new ParameterDao(con).deleteAddressParams(table, id);
                }

                String query = "DELETE FROM " + table + " WHERE id=?";
                delete(con, query, id);
                // A city deletion also removes its areas, streets and quarters by cityid. The city
                // check above has already confirmed that no house uses them.
                if (mode == AddressEntityType.CITY.getCode()) 
                {
                    delete(con, "DELETE FROM address_area WHERE cityid=?", id);
                    delete(con, "DELETE FROM address_street WHERE cityid=?", id);
                    delete(con, "DELETE FROM address_quarter WHERE cityid=?", id);
                }
            }
        });
    }

    /**
     * Counts houses whose area, quarter or street, chosen by name, belongs to the city. Houses
     * link to streets through street_id and to the others through areaid or quarterid. For
     * example, name quarter with id 7 gives ON c.id=h.quarterid WHERE c.cityid=7.
     */
    private boolean cityCheck(Connection con, int id, String name) throws SQLException {
        String query = "SELECT count(*) FROM address_house AS h LEFT JOIN address_" + name + " AS c ON c.id=h." + ("street".equals(name) ? "street_id" : name + "id") + " WHERE c.cityid=" + id;
        return check(con, query);
    }

    /**
     * Runs a count query and returns true only for a count of 0. With no result row it returns
     * false, and with several rows only the last one decides.
     */
    private boolean check(Connection con, String query) throws SQLException 
    {
        boolean fl = false;
        try (Statement st = con.createStatement()) 
        {
            try (ResultSet rs = st.executeQuery(query)) 
            {
                while (rs.next()) 
                    fl = (rs.getInt(1) == 0);
            }
        }

        return fl;
    }

    private void delete(Connection con, String query, int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(query)) 
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Modes 1 and 9 both map to contract_payment_types, and the other fixed modes map to their own
     * tables. Any other code is looked up through AddressEntityType, giving null when no type has
     * that code.
     */
    private String getTable(final int mode) 
    {
        String table = null;
        switch (mode) 
        {
            case 0: 
                table = "contract_charge_types";
                break;
            case 1:
            case 9: 
                table = "contract_payment_types";
                break;
            case 11: 
                table = "contract_parameter_type_4_directory";
                break;
            case 15: 
                table = "script";
                break;
            default:
                table = AddressEntityType.getAddressEntityTypeByCode(mode)
                        .map(type -> type.getTableName())
                        .orElse(null);
                break;
        }

        return table;
    }

    @Override
    public List<TariffOptionGroup> tariffOptionGroupList() throws BGException {
        // A checked SQLException cannot leave the lambda directly, so rethrow lets it pass out
        // unchanged.
        return tryReturn(() -> {
            try {
                return new TariffOptionGroupDao(getConnection()).list();
            } catch ( Throwable e) {
                throw rethrow( e );
            }
        } );
    }

    @Override
    public TariffOptionGroup tariffOptionGroupGet(String id) throws BGException {
        return tryReturn(() -> {
            try {
                return new TariffOptionGroupDao(getConnection()).get(id);
            } catch ( Throwable e) {
                throw rethrow( e );
            }
        } );
    }

    @Override
    public void tariffOptionGroupUpdate(TariffOptionGroup tariffOptionGroup) throws BGException {
        tryCall(() -> new TariffOptionGroupDao(getConnection()).update(tariffOptionGroup));
    }

    @Override
    public void tariffOptionGroupDelete(String id) throws BGException {
        tryCall(() -> new TariffOptionGroupDao(getConnection()).delete(id));
    }

    @Override
    public String contractGroupTable(boolean calcContracts) throws BGException {
        return tryReturn(() -> {
            try (ContractGroupDao contractGroupDao = new ContractGroupDao(getConnection())){
                // Contract counts per group are computed only on request. Otherwise the empty map
                // makes every group report 0 contracts.
                var contractsMap = calcContracts ? contractGroupDao.getStatMap() : new HashMap<Integer, Integer>();
                JSONArray array = new JSONArray();
                for (var contractGroup : contractGroupDao.getGroupList()) {
                    // Each group becomes one JSON object, and a group id missing from the count
                    // map gets contracts 0.
                    var data = new JSONObject()
                            .put("id",contractGroup.getId())
                            .put("isEnabled",contractGroup.isEnabled())
                            .put("title",contractGroup.getTitle())
                            .put("isEditable",contractGroup.isEditable())
                            .put("comment",contractGroup.getComment())
                            .put("contracts",contractsMap.containsKey(contractGroup.getId()) ? contractsMap.get(contractGroup.getId()) : 0);
                            array.put(data);
                        }
                 // The whole array is returned as one JSON string, in the order getGroupList
                 // returned the groups.
                 return array.toString();
            } catch ( Throwable e) {
                throw rethrow( e );
            }
        } );
    }

    @Override
    public List<ContractCommentPattern> contractCommentPatternList() throws BGException {
        return tryReturn(() -> {
            try {
                return new ContractCommentPatternDao(getConnection()).list();
            } catch ( Throwable e) {
                throw rethrow( e );
            }
        } );
    }

    @Override
    public void contractCommentPatternUpdate(ContractCommentPattern contractCommentPattern) throws BGException {
        tryCall(() -> {
            new ContractCommentPatternDao(getConnection()).update(contractCommentPattern);
        });
    }

    @Override
    public void contractCommentPatternDelete(int contractCommentPatternId) throws BGException {
        tryCall(() -> {
            try (ContractDao contractDao = new ContractDao(getConnection(), 0))
            {
                // Deletion is refused while any contract still refers to the pattern id. Only an
                // empty id collection lets the delete go ahead.
                if(!Utils.isEmptyCollection(contractDao.getContractIdsByPatternId(contractCommentPatternId)))
                    throw new BGMessageException("Удаление отменено, шаблон используется в договорах");
                new ContractCommentPatternDao(getConnection()).delete(contractCommentPatternId);
            }
        });
    }

    // Rethrows any throwable unchecked, so lambdas can pass checked exceptions through
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is. The RuntimeException return type only lets callers write throw rethrow(e), so
        // the compiler treats that path as ending.
        throw (T) thrown;
    }
}
