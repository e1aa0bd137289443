/*
 * Operations on contract objects that go beyond single-row access. It lists a contract's objects
 * together with those of its super contract, moves an object to another contract, and writes an
 * object's parameter values as XML. An instance holds only the caller's connection and opens
 * short-lived ContractObjectDao, ObjectParamDao, ObjectParamTypeDao and ContractDao lookups on it.
 * The XML export is static and takes its connection as an argument.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.server.dao.ObjectParamTypeDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Операции над объектами договоров: списки с учётом иерархии договоров, перенос, выгрузка параметров.
 */
public class ObjectDao
{
    /**
     * Owned by the caller; nothing in this class closes it.
     */
    private final Connection con;

    public ObjectDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Объекты договора и, для субдоговора, объекты его суперконтракта; без showAll - только
     * действующие сегодня.
     */
    public List<ContractObject> getSuperObjectList( int contractId, boolean showAll )
        throws Exception
    {
        List<ContractObject> result = new ArrayList<>();
        // try-with-resources closes the DAO, and its close leaves the connection open.
        try( ContractObjectDao dao = new ContractObjectDao( con, 0 ) )
        {
            result.addAll( dao.list( contractId ) );
            // Only one level is added: a sub contract pulls in its super contract's own objects,
            // not those of any further ancestor.
            Contract contract = ContractDao.getContract( con, contractId );
            if( contract != null && contract.isSub() )
            {
                result.addAll( dao.list( contract.getSuperContractId() ) );
            }
        }
        // Filtering runs after both lists are merged, so super contract objects follow the same
        // date rule.
        if( !showAll )
        {
            Date now = new Date();
            // The start date is compared with the current instant but the end date with today's
            // midnight, so an object ending today stays. Example: a dateTo of today 00:00 is not
            // before today and is kept, while yesterday's is removed. A dateFrom of today 00:00 is
            // not after now and is kept, while a later time today is removed.
            Date today = Date.from( LocalDate.now().atStartOfDay( ZoneId.systemDefault() ).toInstant() );
            result.removeIf( object -> ( object.getDateFrom() != null && object.getDateFrom().after( now ) )
                || ( object.getDateTo() != null && object.getDateTo().before( today ) ) );
        }
        return result;
    }

    /**
     * Переносит объект в другой договор вместе с его статусами.
     */
    public void moveObject( int objectId, int contractIdTo )
        throws SQLException
    {
        // Both updates run on the caller's connection, so whether they commit together depends on
        // its commit mode.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE object SET cid=? WHERE id=?" ) )
        {
            ps.setInt( 1, contractIdTo );
            ps.setInt( 2, objectId );
            ps.executeUpdate();
        }
        // Status rows point to the object by object_id and get the new contract id with it.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_status SET cid=? WHERE object_id=?" ) )
        {
            ps.setInt( 1, contractIdTo );
            ps.setInt( 2, objectId );
            ps.executeUpdate();
        }
    }

    /**
     * Выгружает значения параметров объекта, заданных для его типа, элементами param (id, title, value).
     */
    public static void addObjectParams( Connection con, int objectId, XMLStreamWriter writer, ObjectType type )
        throws Exception
    {
        // All parameter descriptions are loaded once into a map keyed by id, so each linked
        // parameter is resolved without a query per item.
        Map<Integer, ObjectParam> params = Id.newMap( new ObjectParamDao( con ).getParamList() );
        try( ContractObjectDao dao = new ContractObjectDao( con, 0 ) )
        {
            // Elements follow the order of the type's parameter links as returned by
            // ObjectParamTypeDao.
            for( ObjectParamType typeParam : new ObjectParamTypeDao( con ).getTypeParamList( type.getId() ) )
            {
                ObjectParam param = params.get( typeParam.getParamId() );
                // Links to parameter ids with no description are skipped and produce no element.
                if( param == null )
                {
                    continue;
                }
                EntityAttr value = dao.getObjectParameter( objectId, param.getId() );
                writer.writeStartElement( "param" );
                writer.writeAttribute( "id", String.valueOf( param.getId() ) );
                writer.writeAttribute( "title", param.getTitle() );
                // A missing value is written as an empty attribute; otherwise the attribute's
                // toString is used.
                writer.writeAttribute( "value", value == null ? "" : value.toString() );
                writer.writeEndElement();
            }
        }
    }
}
