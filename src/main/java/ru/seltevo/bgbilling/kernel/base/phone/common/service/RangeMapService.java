/*
 * Web-service contract for range maps: list, read, update and delete the maps themselves, then
 * list, update and delete the items of one map, plus bulk text import and export. Item calls take
 * the owning map id alongside the item, and every operation reports failure through BGException.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

@WebService
public interface RangeMapService
{
    List<RangeMap> rangeMapList( @WebParam(name = "order") String order )
        throws BGException;

    RangeMap rangeMapGet( @WebParam(name = "id") int id )
        throws BGException;

    void rangeMapUpdate( @WebParam(name = "rangeMap") RangeMap rangeMap )
        throws BGException;

    void rangeMapDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Items of the map with the given id, filtered by the date argument.
     */
    List<RangeMapItem> rangeMapItemList( @WebParam(name = "id") int id, @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * Saves one item into the map with the given id and returns an int result.
     */
    int rangeMapItemUpdate( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "item") RangeMapItem item )
        throws BGException;

    void rangeMapItemDelete( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Loads items of the map from the text in data; update and prefix are passed with it as flags
     * and a code prefix for the import.
     */
    void rangeMapImport( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "update") boolean update,
                         @WebParam(name = "prefix") String prefix, @WebParam(name = "data") String data )
        throws BGException;

    /**
     * Exports the map or the branch for code through an OUT Holder; XmlMimeType marks the
     * DataHandler as application/octet-stream binary content.
     */
    void rangeMapExport( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "code") String code,
                         @WebParam(name = "data", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> data )
        throws BGException;
}
