/*
 * SOAP endpoint for range maps and their items that checks request arguments and delegates to
 * RangeMapDao. One DAO, built in init, serves most calls. Import and export each open their own
 * DAO and close it when done. Export encodes the text in cp1251 and returns it as a CSV
 * attachment.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService" )
public class RangeMapServiceImpl
    extends AbstractService
    implements RangeMapService
{
    /**
     * Created once in init, so it keeps the connection getConnection returned at that time and is
     * shared by every call except import and export.
     */
    private RangeMapDao rangeMapDao;

    @PostConstruct
    protected void init()
    {
        rangeMapDao = new RangeMapDao( getConnection(), moduleId );
    }

    @Override
    public List<RangeMap> rangeMapList( String order )
        throws BGException
    {
        return rangeMapDao.list( order );
    }

    @Override
    public RangeMap rangeMapGet( int id )
        throws BGException
    {
        // Ids of zero or below are rejected before any query is run.
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        return rangeMapDao.get( id );
    }

    @Override
    public void rangeMapUpdate( RangeMap rangeMap )
        throws BGException
    {
        // There is no id check here, because a map with id zero or below is inserted by
        // RangeMapDao.updateImpl instead of updated.
        tryCall( () -> rangeMapDao.update( rangeMap ) );
    }

    @Override
    public void rangeMapDelete( int id )
        throws BGException
    {
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        tryCall( () -> rangeMapDao.delete( id ) );
    }

    @Override
    public List<RangeMapItem> rangeMapItemList( int id, Date date )
        throws BGException
    {
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        // The date may be null, which lists all items of the map regardless of validity.
        return tryReturn( () -> rangeMapDao.listItems( id, date ) );
    }

    @Override
    public int rangeMapItemUpdate( int rangeMapId, RangeMapItem item )
        throws BGException
    {
        // Both range ends must be non-blank. The item id is not checked, because an id of zero or
        // below makes the DAO insert.
        if( rangeMapId <= 0 || Utils.isBlankString( item.getRangeFrom() ) || Utils.isBlankString( item.getRangeTo() ) )
            throw new BGIllegalArgumentException();

        return tryReturn( () -> {
            rangeMapDao.updateItem( rangeMapId, item );
            // For an insert this is the generated key that updateItemImpl stored on the item.
            return item.getId();
        } );
    }

    @Override
    public void rangeMapItemDelete( int rangeMapId, int id )
        throws BGException
    {
        if( rangeMapId <= 0 || id <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        // Not wrapped in tryCall; deleteItem already turns SQLException into BGException.
        rangeMapDao.deleteItem( rangeMapId, id );
    }

    @Override
    public void rangeMapImport( int rangeMapId, boolean update, String prefix, String data )
        throws BGException
    {
        // A blank prefix is accepted here; importMap treats it as no prefix.
        if( rangeMapId <= 0 || Utils.isBlankString( data ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        // This local DAO shadows the field and is closed once the import finishes.
        try( RangeMapDao rangeMapDao = new RangeMapDao( getConnection(), moduleId ) )
        {
            rangeMapDao.importMap( rangeMapId, data, prefix, update );
        }
    }

    @Override
    public void rangeMapExport( int rangeMapId, String code,
                                @XmlMimeType( "application/octet-stream" ) Holder<DataHandler> data )
        throws BGException
    {
        if( rangeMapId <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        tryCall( () -> {
            try( RangeMapDao rangeMapDao = new RangeMapDao( getConnection(), moduleId ) )
            {
                // The export text is encoded in cp1251 before it is attached.
                byte[] result = rangeMapDao.exportMap( rangeMapId ).getBytes( "cp1251" );
                // Each getInputStream call returns a fresh stream over the same byte array, so the
                // attachment can be read more than once.
                data.value = new DataHandler( new DataSource()
                {
                    @Override
                    public String getContentType()
                    {
                        return "text/csv";
                    }

                    @Override
                    public InputStream getInputStream()
                        throws IOException
                    {
                        return new ByteArrayInputStream( result );
                    }

                    @Override
                    public String getName()
                    {
                        return "ranges";
                    }

                    @Override
                    public OutputStream getOutputStream()
                        throws IOException
                    {
                        return null;
                    }
                } );
            }
        } );
    }
}
