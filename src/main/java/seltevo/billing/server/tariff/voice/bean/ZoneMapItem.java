/*
 * A plain mutable bean that links a phone code to a zone in one zone map, with start and end
 * levels. The int fields read 0 and gCode reads null until they are set.
 */
package seltevo.billing.server.tariff.voice.bean;

/**
 * Привязка телефонного кода к зоне в карте зон, с уровнями номера.
 */
public class ZoneMapItem
{
    private int mapId;
    private String gCode;
    private int zoneId;
    private int levelStart;
    private int levelEnd;

    public int getMapId()
    {
        return mapId;
    }

    public void setMapId( int mapId )
    {
        this.mapId = mapId;
    }

    /**
     * The accessor pair getGCode/setGCode has its first two letters upper case, so JavaBeans
     * introspection names the property GCode, not gCode.
     */
    public String getGCode()
    {
        return gCode;
    }

    public void setGCode( String gCode )
    {
        this.gCode = gCode;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    public void setZoneId( int zoneId )
    {
        this.zoneId = zoneId;
    }

    public int getLevelStart()
    {
        return levelStart;
    }

    public void setLevelStart( int levelStart )
    {
        this.levelStart = levelStart;
    }

    public int getLevelEnd()
    {
        return levelEnd;
    }

    public void setLevelEnd( int levelEnd )
    {
        this.levelEnd = levelEnd;
    }
}
