/*
 * A node in a phone code tree. It carries a code, its destination and zone, each as id and title,
 * and start and end levels, and it holds child codes that are added through addSubCode.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Телефонный код в дереве кодов (потомки - более длинные коды с этим префиксом): направление,
 * зона карты зон и уровни номера.
 */
public class GeographicCode
{
    private String code;
    private int destId;
    private String dest;
    private int zoneId;
    private String zone;
    private int startLevel;
    private int endLevel;
    /**
     * Stays null until the first addSubCode, so getSubCodes returns null, not an empty list, for a
     * leaf.
     */
    private List<GeographicCode> subCodes;

    public String getCode()
    {
        return code;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public int getDestId()
    {
        return destId;
    }

    public void setDestId( int destId )
    {
        this.destId = destId;
    }

    public String getDest()
    {
        return dest;
    }

    public void setDest( String dest )
    {
        this.dest = dest;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    public void setZoneId( int zoneId )
    {
        this.zoneId = zoneId;
    }

    public String getZone()
    {
        return zone;
    }

    public void setZone( String zone )
    {
        this.zone = zone;
    }

    public int getStartLevel()
    {
        return startLevel;
    }

    public void setStartLevel( int startLevel )
    {
        this.startLevel = startLevel;
    }

    public int getEndLevel()
    {
        return endLevel;
    }

    public void setEndLevel( int endLevel )
    {
        this.endLevel = endLevel;
    }

    public List<GeographicCode> getSubCodes()
    {
        // Returns the node's own list, so a caller who changes it changes this node's children.
        return subCodes;
    }

    public void addSubCode( GeographicCode code )
    {
        if( subCodes == null )
        {
            subCodes = new ArrayList<>();
        }
        // Children keep their insertion order, and no check stops duplicates.
        subCodes.add( code );
    }
}
