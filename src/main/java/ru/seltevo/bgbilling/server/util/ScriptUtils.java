/*
 * Wraps one JDBC connection and gives scripts helpers for contracts: typed parameter writes and
 * reads, addresses, tariff plans, groups, bulk removal, balance, payments, charges, modules, notes
 * and statuses. Helper DAOs are built lazily on first use, cached in fields and all share the same
 * connection. Several methods instead open a short-lived ContractDao in try-with-resources.
 * close() closes only the cached remover, balance helper and contract DAO, and only if they exist.
 * Bulk removal either runs in the caller's thread or is spread over worker threads, each with its
 * own connection set and an id queue that ends at a -1 marker.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.module.common.bean.ContractModule;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Набор функций для скриптов: работа с договорами, их параметрами, тарифами, платежами и т.п.
 */
public class ScriptUtils
    extends BGLogger
    implements AutoCloseable
{
    /**
     * Used to format directory addresses, and cast to Setup when worker threads are started, so
     * multi-threaded removal needs a Setup instance here.
     */
    private DefaultServerSetup setup;
    /**
     * close() never closes this connection, so the caller keeps ownership of it and of its
     * transaction.
     */
    private Connection con;
    
    /**
     * Each of these fields is filled by its accessor below on the first call and reused
     * afterwards, all bound to the same connection.
     */
    private ContractParameterPrefDao _contractParameterPrefDao;
    private ContractTariffDao _contractTariffDao;
    private ContractRemover _remover;
    private ContractManager _contractManager;
    private BalanceUtils _balanceUtils;
    private ContractModuleDao _contractModuleManager;
    private ContractDao _contractDao;
    private PaymentDao _paymentDao;
    private ChargeDao _chargeDao;
    private ContractStatusDao _contractStatusDao;
    
    public ScriptUtils( DefaultServerSetup setup, Connection con )
    {
        this.setup = setup;
        this.con = con;
    }
    
    public ScriptUtils( Connection con )
    {
        // Falls back to the global server setup returned by Setup.getSetup().
        this( Setup.getSetup(), con );
    }
    
    private ContractParameterPrefDao contractParameterPrefDao()
    {
        if( _contractParameterPrefDao == null )
            _contractParameterPrefDao = new ContractParameterPrefDao( con );
        return _contractParameterPrefDao;
    }
    
    private ContractTariffDao contractTariffDao()
    {
        if( _contractTariffDao == null )
            _contractTariffDao = new ContractTariffDao( con );
        return _contractTariffDao;
    }
    
    /**
     * Unlike the other accessors this one declares SQLException, because the ContractRemover
     * constructor is built with a null second argument and can fail.
     */
    private ContractRemover contractRemover() throws SQLException
    {
        if( _remover == null )
            _remover = new ContractRemover( con, null );
        return _remover;
    }
    
    private ContractManager contractManager()
    {
        if( _contractManager == null )
            _contractManager = new ContractManager( con );
        return _contractManager;
    }
    
    private BalanceUtils balanceUtils()
    {
        if( _balanceUtils == null )
            _balanceUtils = new BalanceUtils( con );
        return _balanceUtils;
    }
    
    private ContractModuleDao contractModuleManager()
    {
        if( _contractModuleManager == null )
            _contractModuleManager = new ContractModuleDao(con);
        
        return _contractModuleManager;
    }
    
    private PaymentDao paymentDao()
    {
        if( _paymentDao == null )
            _paymentDao = new PaymentDao( con );
        return _paymentDao;
    }

    private ChargeDao chargeDao()
    {
        if( _chargeDao == null )
            _chargeDao = new ChargeDao( con );
        return _chargeDao;
    }
    
    private ContractStatusDao contractStatusDao()
    {
        if( _contractStatusDao == null )
            _contractStatusDao = new ContractStatusDao( con );
        return _contractStatusDao;
    }
    
    /**
     * Only the remover, balance helper and contract DAO are closed, and only if created; the other
     * cached DAOs and the connection are left open.
     */
    @Override
    public void close() throws BGException
    {
        if( _remover != null )
            _remover.close();
        if( _balanceUtils != null )
            _balanceUtils.close();
        if( _contractDao != null )
            _contractDao.close();        
    }

    /**
     * Добавляет параметр в договор. Параметр определяется по идентификатору, а тип определяется самостоятельно.
     * @param value значение параметра
     */
    public void addContractParameter( int contractId, int parameterId, String value )
            throws Exception
    {
        // Delegates with a null comment, so email and phone contacts get no comment and dates use
        // the default pattern.
        addContractParameter(contractId, parameterId, value, null);
    }
    
    /**
     * Добавляет параметр в договор. Параметр определяется по идентификатору, а тип определяется самостоятельно.
     * @param value значение параметра
     * @param comment комментарий к параметру ( только email /phone), формат даты (только date)
     */
    public void addContractParameter( int contractId, int parameterId, String value, String comment)
            throws Exception
    {
        // An empty value is skipped before any lookup, so this method cannot be used to clear a
        // parameter.
        if( Utils.isEmptyString(value))
            return;
        
        // The stored parameter type decides which branch below builds the attribute.
        ContractParameterPref cpp = contractParameterPrefDao().get( parameterId );
        
        // A fresh ContractDao with a second argument of 0 is opened for this call and closed when
        // the switch finishes or throws.
        try ( ContractDao contractDao = new ContractDao(con, 0) )
        {            
            switch ( cpp.getType() )
            {
                case TYPE_TEXT:
                    contractDao.updateContractParameter( contractId, new EntityAttrText(contractId, parameterId, value) );
                    break;
                case TYPE_EMAIL:
                    // The existing email attribute is loaded, or a new empty one is created, and
                    // the value is appended as a contact, so repeated calls add contacts instead
                    // of replacing them.
                    EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contractId, parameterId).orElse(new EntityAttrEmail(contractId, parameterId));
                    attrEmail.addContact( value, comment );
                    contractDao.updateContractParameter( contractId, attrEmail );
                    break;
                case TYPE_DATE:
                    // For dates the comment holds the parse pattern, defaulting to dd.MM.yyyy, so
                    // "05.03.2021" with no comment is parsed with that default.
                    if( Utils.isBlankString(comment))
                        comment="dd.MM.yyyy";
                    Date date = TimeUtils.parseDate( value, comment );
                    contractDao.updateContractParameter( contractId, new EntityAttrDate(contractId, parameterId, date) );
                    break;
                case TYPE_PHONE:
                    // Phones follow the same load, append and write pattern as emails, keeping
                    // earlier numbers.
                    EntityAttrPhone attrPhone = contractDao.getContractParameterPhone( contractId, parameterId).orElse(new EntityAttrPhone(contractId, parameterId));
                    attrPhone.addContact( value, comment );
                    contractDao.updateContractParameter( contractId, attrPhone );
                    break;
                case TYPE_FLAG:
                    // The flag value text is converted by Utils.parseBoolean before it is stored.
                    contractDao.updateContractParameter( contractId, new EntityAttrBoolean(contractId, parameterId, Utils.parseBoolean(value)) );
                    break;
                case TYPE_LIST:
                    // Stays -1 unless a list entry matches; because the check below is foundId>0,
                    // an entry with id 0 or below is also treated as not found.
                    int foundId = -1;
                    try
                    {
                        // Scans every list value of this parameter and picks the first one whose
                        // trimmed title equals the trimmed value ignoring case, so " Yes " matches
                        // a title "yes".
                        String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=?";
                        PreparedStatement ps = con.prepareStatement( query );
                        ps.setInt( 1, parameterId );

                        try( ResultSet rs = ps.executeQuery() )
                        {
                            while( rs.next() )
                            {
                                int id = rs.getInt( 1 );
                                String title = rs.getString( 2 );
                                // Blank titles are skipped, so a blank value can never match.
                                if( Utils.notBlankString(title) && value.trim().equalsIgnoreCase(title.trim()) )
                                {
                                    foundId = id;
                                    break;
                                }
                            }
                        }
                        ps.close();
                    }
                    catch( Exception e )
                    {
                        // Any failure in the lookup, SQL or otherwise, is wrapped with the
                        // original cause.
                        throw new BGException( "error get list values", e );
                    }
                    if (foundId>0)
                    {
                        // Only the list entry id is stored, with an empty string as the fourth
                        // argument.
                        contractDao.updateContractParameter( contractId, new EntityAttrList(contractId, parameterId, foundId, "")); 
                    }
                    else
                        throw new BGMessageException("Значение списка ("+value+") для pid="+parameterId+" не найдено, cid="+contractId);
                    break;
                default:
                    // Remaining types such as multilist and address are not written here;
                    // addresses go through addContractAddressParameter.
                    throw new RuntimeException( "unsupported type '" + cpp.getType() + "' parameter " + parameterId+"" );
            }
        }

    }
    
    /**
     * Возвращает значение параметра договора. Параметр определяется по идентификатору, а тип определяется самостоятельно.
     * @param contractId идентификатор договора
     * @param parameterId идентификатор параметра
     * @return значение параметра строкой
     */
    public String getContractParameter( int contractId, int parameterId )
            throws BGException
    {
        try
        {
            // A missing parameter definition is thrown inside the try, so the catch below rewraps
            // it like every other failure.
            ContractParameterPref cpp = contractParameterPrefDao().get( parameterId );
            if( cpp == null )
                throw new BGException( "parameter pid=" + parameterId + " not found" );
            
            try ( ContractDao contractDao = new ContractDao(con, 0) )
            {
                try( ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
                {
                    // Text, list, multilist and address return null when the contract has no
                    // value.
                    switch ( cpp.getType() )
                    {
                        case TYPE_TEXT:
                            return contractDao.optContractParameterTextAsString( contractId, parameterId).orElse(null);
                        case TYPE_EMAIL:
                        case TYPE_PHONE:
                            // Email and phone are both read through
                            // ContractParameterManager.getTextlikeParam as one string.
                            return contractParameterManager.getTextlikeParam( contractId, parameterId );
                        case TYPE_FLAG:
                            // The flag is read with default false, so an unset flag comes back as
                            // "false", not null.
                            return contractDao.getContractParameterBoolean( contractId, parameterId, false).toString();
                        case TYPE_LIST:
                            return contractDao.getContractParameterListAsString( contractId, parameterId).orElse(null);
                        case TYPE_MULTILIST:
                            return contractDao.getContractParameterMultiListAsString( contractId, parameterId).orElse(null);
                        case TYPE_ADDRESS:
                            return contractDao.getContractParameterAddressAsString( contractId, parameterId).orElse(null);
                        default:
                            throw new BGException( "unsupported type '" + cpp.getType() + "' parameter pid=" + parameterId+"" );
                    }
                }
            }
            
        }
        catch ( Exception ex )
        {
            // Every failure, including an unknown pid or an unsupported type, reaches the caller
            // as a BGException carrying the cid, pid and original cause.
            throw new BGException( "error get contract parameter cid=" + contractId + ", pid=" + parameterId, ex);
        }
    }

    /**
     * Возвращает структуру с адресом по параметру договора 
     */
    public AddressStruct getContractParameterAddress( int contractId, int pidAddress )
    {
        // A new AddressManager is created per call; the result may be null when no address is set,
        // which the optional variant below wraps.
        return new AddressManager( con ).getAddress( contractId, pidAddress );
    }
    
    public Optional<AddressStruct> optContractParameterAddress( int contractId, int pidAddress )
    {
        return Optional.ofNullable(new AddressManager( con ).getAddress( contractId, pidAddress ));
    }
    
    public boolean isContractParameterAddress(int pidAddress)
        throws Exception
    {
        // An unknown parameter id returns false instead of throwing.
        ContractParameterPref cpp = contractParameterPrefDao().get( pidAddress );
        if (cpp==null)
            return false;
        
        return cpp.getType()==ContractParameterPrefType.TYPE_ADDRESS;
    }    
    
    /**
     * Устанавливает адресный параметр договора и обновляет комментарий договора.
     * @param contractId идентификатор договора
     * @param pid идентификатор параметра типа адрес
     * @param countryId идентификатор страны
     * @param cityId идентификатор города
     * @param streetId идентификатор улицы
     * @param houseId идентификатор дома; если не больше 0, адрес формируется из пользовательских значений
     * @param flat номер квартиры
     * @param streetUserValue улица строкой, если нет houseId
     * @param houseUserValue дом строкой, если нет houseId
     */
    public void addContractAddressParameter( int contractId, int pid, int countryId, int cityId, int streetId, 
                                             int houseId,String flat, String streetUserValue, String houseUserValue )
        throws Exception
    {
        // The same empty comment is passed to the address lookup and stored on the attribute.
        String comment = "";
        EntityAttrAddress address = null;
        // A positive houseId builds the address from the house directory; otherwise the free-form
        // branch is used.
        if( houseId > 0 )
        {
            // Flat and room come from the resolved structure, and the title is formatted with
            // format key "0" using the setup.
            AddressStruct addressStruct = AddressUtils.getAddressStruct( con, houseId, flat, "", null, null, comment );
            address= new EntityAttrAddress(contractId, pid).setHouseId( houseId ).setFlat( addressStruct.getFlat() )
                        .setRoom( addressStruct.getRoom() ).setPod( 0 ).setFloor( 0 ).setComment( comment ).setFormatKey( "0" )
                        .setTitle( AddressUtils.getAddress( setup, addressStruct, "0" ));
        }
        else
            address= new EntityAttrAddress(contractId, pid).setHouseId( 0 ).setFlat( null ).setRoom( "" ).setPod( 0 )
                                .setFloor( 0 ).setComment( comment ).setFormatKey( null )
                                .setTitle( streetUserValue + ", " + houseUserValue + " - " + flat );
        try ( ContractDao contractDao = new ContractDao(con, 0) )
        {
            contractDao.updateContractParameter( contractId, address );
            // The contract comment is refreshed through the same DAO right after the address
            // parameter is written.
            contractDao.updateContractComment(contractId);
        }
    }
    
    /**
     * Возвращает map соответствия тарифных планов Биллинга
     * @return map соответствия тарифных планов Биллинга (название в нижнем регистре -> ID)
     * @throws SQLException
     */
    public Map<String,Integer> getBillingTariffMap()
            throws SQLException
    {
        // Keys are lower-cased titles, so titles that differ only in case share one key and the
        // last row read wins.
        Map<String, Integer> tarifMap = new HashMap<>();
        String query = "SELECT id, title FROM tariff_plan";
        PreparedStatement ps = con.prepareStatement(query);
        try(ResultSet rs = ps.executeQuery())
        {
            while( rs.next())
            {
                // Column 2 is the title and column 1 the id.
                tarifMap.put(rs.getString(2).toLowerCase(), rs.getInt(1));
            }
        }
        ps.close();
        return tarifMap;
    }
    
    /**
     * Добавляем тарифный план в Биллинг
     * @param title название тарифного плана
     * @return id тарифного плана
     */
    public int addNewTariff(String title)throws Exception
    {
        // A new tariff tree is created first because the plan row must reference its tree id.
        int treeId = new TariffTreeBuilder(con).createTree();
        
        String query = "INSERT INTO tariff_plan (title, tree_id) VALUES (?, ?)";
        
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            ps.setString(1, title);
            ps.setInt(2, treeId);
            ps.executeUpdate();
            // Returns the generated key of the inserted plan row through ServerUtils.lastInsertId.
            return ServerUtils.lastInsertId(ps);
        }
    }

    /**
     * Добавление тарифного плана 
     * @param contractId идентификатор договора
     * @param tariffId идентификатор внутреннего тарифного плана Биллинга
     * @param date1 дата начала действия ТП
     */
    public void addContractTariff( int contractId, int tariffId, Date date1, String comment )
            throws Exception
    {
        // Only the start date of the period is set before the record is stored through the cached
        // ContractTariffDao.
        ContractTariff contractTariff = new ContractTariff();
        contractTariff.setContractId( contractId );
        contractTariff.setTariffPlanId( tariffId );
        contractTariff.getPeriod().setDateFrom( date1 );
        contractTariff.setComment( comment );
        contractTariffDao().update( contractTariff );
    }

    public void addContractGroup( int contractId, int groupId )
            throws BGException
    {
        contractManager().addContractGroup(contractId, groupId);
    }
    
    public void deleteContractGroup( int contractId, int groupId )
            throws BGException
    {
        contractManager().deleteContractGroup(contractId, groupId);
    }
    
    public boolean checkOnGroup( int contractId, long contractGroups )
            throws BGException
    {
        try
        {
            // Tests the contract's group bitmask against the given mask with bitwise AND, e.g.
            // gr=4 and mask 6 gives 4&6=4>0, so the result is true.
            String query = "SELECT id FROM contract WHERE id="+contractId+" AND contract.gr&"+contractGroups+">0 "; 
            try(Statement ps = con.createStatement();
                ResultSet rs = ps.executeQuery(query))
            {
                // True exactly when a row came back, meaning the contract exists and shares at
                // least one group bit.
                return rs.next();
            }
        }
        catch(SQLException e){
            throw new BGException("error sql check on group", e);
        }
    }
    
    public List<Contract> getGroupContracts( long groupMask ) throws BGException
    {
        // Selects contracts in the group mask, including sub-contracts and excluding closed and
        // hidden ones; the list call sorts by title.
        ContractFilters contractFilters = new ContractFilters().setTitle( null ).setComment( null )
                .setFaceType( -2 ).setGroupMask( groupMask ).setSubContracts(true)
                .setClosed(false).setHidden(false);

        try (ContractDao contractDao = new ContractDao(con, 0))
        {
            return contractDao.list(contractFilters, null, "title", null);
        }
        catch(SQLException e){
            throw new BGException("error sql get group contracts", e);
        }
        
    }
    
    /**
     * Удаление договоров в указанной группе.
     * Группа переводится в маску через {@link Utils#enumToMask(String)}
     * @return количество удаленных договоров
     */
    public int removeContracts(int group)
            throws Exception
    {
        // The single group number is turned into a bitmask by Utils.enumToMask before delegating.
        return removeContracts(Utils.enumToMask( String.valueOf(group) ));
    }
    
    /**
     * Удаление договоров в указанных группах.
     * @param groups - выбираются все договоры из перечисленных групп
     * @return количество удаленных договоров
     */
    public int removeContracts(long groups)
            throws Exception
    {
        // Delegates with no exclusions.
        return removeContracts(groups, null);
    }

    /**
     * Удаление договоров в указанных группах.
     * @param groups - выбираются все договоры из перечисленных групп
     * @param exceptIds - список cid через запятую, которые не нужно удалять
     * @return количество удаленных договоров
     */
    public int removeContracts(long groups, String exceptIds)
            throws Exception
    {
        ContractRemover remover=contractRemover();
        String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
        // Exclusions are rebuilt by toIdList, so a non-integer token throws NumberFormatException
        // before any query runs.
        if (Utils.notBlankString(exceptIds))
            query +=" AND id NOT IN ("+toIdList(exceptIds)+")";
        int count = 0;
        
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setLong( 1, groups);
            try(ResultSet rs = ps.executeQuery())
            {                
                while(rs.next())
                {
                    int contractId = rs.getInt( 1 );
                    // Each contract is removed through the cached remover while the result set is
                    // still open.
                    remover.removeContract( contractId, false );
                    count++;
                    // With autocommit off, each removal is committed on its own, so if a later
                    // contract fails, the earlier removals stay committed.
                    if(!con.getAutoCommit())
                        con.commit();
                }
            }
        }
        
        // Counts only removals that returned normally before any exception.
        return count;
    }
    
    public void removeContractsMultiThread(int group, String exceptIds, int theadCount )
        throws SQLException, BGException
    {
        // Uses the same group mask and exclusion rules as the single-threaded removeContracts.
        long groups = Utils.enumToMask( String.valueOf(group) );
        String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
        if(Utils.notBlankString(exceptIds))
            query += " AND id NOT IN (" + toIdList(exceptIds) + ")";
                
        // Workers are started before the query, so they are already waiting on their queues while
        // ids are read.
        ScheduledExecutorService service = Executors.newScheduledThreadPool(theadCount);
        List<RemoveThread> threads = new ArrayList<>();
        //запускаем потоки
        for( int i = 0; i < theadCount; i++ )
        {
            // Each worker gets the setup, not this connection, and opens its own connections in
            // run().
            RemoveThread thread = new RemoveThread( (Setup)setup );
            threads.add( thread );
            service.execute(thread);
        }
        //выполняем запрос, раскидываем cid
        try( PreparedStatement ps = con.prepareStatement(query) )
        {
            ps.setLong( 1, groups );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    int contractId = rs.getInt( 1 );
                    //определяем идентификатор потока по cid
                    int idx = contractId % theadCount; 
                    threads.get( idx ).addContract( contractId );
                }
            }
            //указываем всем потокам, что больше работы для них не будет
            for( int i = 0; i < theadCount; i++ )
                threads.get( i ).finish();
            //и останавливаем экскьютор
            service.shutdown();
            //таймаут 5 часов
            service.awaitTermination( 5, TimeUnit.HOURS );
        }
        catch( Exception ex )
        {
            // Any failure while reading ids or waiting is logged. Workers that have already
            // started keep processing whatever is in their queues, then stop.
            logError(ex);
            // offer never blocks on these unbounded queues; a worker that already got its marker
            // from finish() leaves this extra marker unread.
            for( RemoveThread thread : threads )
                thread.queue.offer( -1 );
            // The pool is shut down without waiting, so the method returns while workers may still
            // be draining.
            service.shutdown();
        }

    }

    /**
     * Проверяет, что строка является списком целых чисел через запятую, и возвращает его в нормализованном виде.
     */
    private static String toIdList( String ids )
    {
        // Normalizes the list, e.g. " 12, ,007 " becomes "12,7": empty tokens are skipped and
        // numbers are re-rendered by Integer.parseInt.
        StringBuilder result = new StringBuilder();
        for( String token : ids.split( "," ) )
        {
            String trimmed = token.trim();
            if( trimmed.isEmpty() )
                continue;
            if( result.length() > 0 )
                result.append( ',' );
            result.append( Integer.parseInt( trimmed ) );
        }
        return result.toString();
    }

    /**
     * Worker that removes the contract ids it receives through its own queue until it takes the -1
     * stop marker.
     */
    private static class RemoveThread
        implements Runnable
    {
        /**
         * Package-private so the outer catch block can offer the stop marker directly.
         */
        BlockingQueue<Integer> queue = new LinkedBlockingQueue<>();
        private final Setup setup;

        public RemoveThread( Setup setup )
        {
            this.setup = setup;
        }
        
        public void addContract( int contractId )
            throws InterruptedException
        {
            // put on an unbounded LinkedBlockingQueue does not block, so the reading thread is
            // never held up by a slow worker.
            queue.put(contractId);
        }
        
        public void finish()
            throws InterruptedException
        {
            queue.put(-1);
        }

        @Override
        public void run()
        {
            ServerContext context = null;
            ThreadContext parentContext = null;
            // Each worker opens its own connection set, connection and remover, and
            // try-with-resources closes all of them when the loop ends.
            try( ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true );
                 Connection con = connectionSet.getConnection();                
                 ContractRemover remover = new ContractRemover( con, null ))
            {
                // A ServerContext built on this worker's connection set is pushed so that code
                // called by the remover runs in it; the finally block pops it and restores the
                // parent context.
                context = new ServerContext(setup, connectionSet, 0, 0);
                parentContext = ServerContext.push(context);
                
                Integer cid = null;
                // take() blocks until an id arrives; the loop ends at the first -1, and any ids
                // queued after it are never read.
                while( ( cid = queue.take() ) != -1 )
                {                    
                    remover.removeContract( cid, false );
                    // With autocommit off, each removal is committed separately, as in the
                    // single-threaded version.
                    if( !con.getAutoCommit() )
                        con.commit();
                }
                
            }
            catch( Exception ex )
            {
                // A failure stops this worker; ids left in its queue are not removed, and other
                // workers carry on.
                error( ex );
            }
            finally
            {
                ServerContext.pop(context, parentContext);
            }
        }
    }

    public void setBalance( int contractId, Date date )
            throws BGException
    {
        // BalanceUtils takes the date first, the reverse of this method's parameter order.
        balanceUtils().updateBalance(date, contractId);
    }

    public BigDecimal getBalance( Date time, int contractId )
            throws BGException
    {
        return balanceUtils().getBalance(time, contractId);
    }

    public void addContractPayment( int contractId, int paymentTypeId, Date date, BigDecimal sum, String comment )
            throws Exception
    {
        // The payment is stored with user id 0 through the cached PaymentDao.
        paymentDao().update( new Payment().setDate(date).setContractId(contractId).setTypeId(paymentTypeId)
                .setUserId(0).setSum(sum).setComment(comment) );
    }

    public void addContractCharge( int ccontractId, int chargeTypeId, Date date, BigDecimal sum, String comment )
            throws Exception
    {
        // The charge is built the same way as a payment, also with user id 0, and stored through
        // the cached ChargeDao.
        chargeDao().update( new Charge().setDate(date).setContractId(ccontractId).setTypeId(chargeTypeId)
                .setUserId(0).setSum(sum).setComment(comment));
    }
    
    public void addContractModule( int contractId, int moduleId )
            throws Exception
    {
        // Links the module to the contract through the cached ContractModuleDao.
        contractModuleManager().addContractModule(new ContractModule().setContractId(contractId).setModuleId(moduleId));
    }
    
    /**
     * Добавляет заметку к договору
     * @param contractId идентификатор договора
     * @param title заголовок заметки
     * @param text текст заметки
     */
    public void updateNote( int contractId, String title, String text )
        throws Exception
    {
        // Only a null text skips the call; an empty text still creates a note.
        if( text == null )
            return;

        // A new hidden note stamped with the current time and user id 0 is written on each call.
        new ContractNoteDao( con ).update( new ContractNote()
                .setTitle( title ).setComment(text).setContractId(contractId).setUserId(0)
                .setVisible( false ).setDateTime( LocalDateTime.now() ) );
    }
    
    public void setStatus(int contractId, int status, Date dateFrom, String comment)
            throws Exception
    {
        // By default the status change does not process events.
        setStatus(contractId, status, dateFrom, comment, false);
    }

    public void setStatus(int contractId, int status, Date dateFrom, String comment, boolean processEvent)
            throws Exception
    {
        ContractStatus newStatus = new ContractStatus().setContractId(contractId).setStatus(status).setDateFrom(dateFrom).setComment(comment);
        // The change is recorded with user id 0, and processEvent is passed through to the DAO.
        contractStatusDao().changeStatus(newStatus, 0, processEvent);
    }

}
