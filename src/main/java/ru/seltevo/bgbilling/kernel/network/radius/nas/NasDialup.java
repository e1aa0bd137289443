/*
 * Plain mutable holder for one NAS from the module directory, with a getter and setter for each
 * field and no logic of its own. Nas reads the script, secret and config from it, and NasList
 * reads the identifier and address to index the built NAS.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import ru.seltevo.common.Preferences;

/**
 * NAS из справочника модуля (nas_&lt;mid&gt;): адрес (ipAddr - IPv4 числом), идентификатор, секрет,
 * скрипт обработки запросов и конфигурация из nas_config_&lt;mid&gt;.
 */
public class NasDialup
{
    private int id;
    /**
     * The IPv4 address as a number, most significant byte first. NasList converts it to an
     * InetAddress, and 0 means no address.
     */
    private long ipAddr;
    private String identifier;
    private int vendor;
    /**
     * Plain text. Nas.getSecret encodes it as UTF-8.
     */
    private String secret;
    private int configId;
    private String commonConfigIds;
    /**
     * Script text passed to NasScript when a Nas is built.
     */
    private String script;
    /**
     * May be null, in which case Nas.getConfig substitutes an empty Preferences.
     */
    private Preferences config;
    private String configString;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public long getIpAddr()
    {
        return ipAddr;
    }

    public void setIpAddr( long ipAddr )
    {
        this.ipAddr = ipAddr;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    public int getVendor()
    {
        return vendor;
    }

    public void setVendor( int vendor )
    {
        this.vendor = vendor;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret( String secret )
    {
        this.secret = secret;
    }

    public int getConfigId()
    {
        return configId;
    }

    public void setConfigId( int configId )
    {
        this.configId = configId;
    }

    public String getCommonConfigIds()
    {
        return commonConfigIds;
    }

    public void setCommonConfigIds( String commonConfigIds )
    {
        this.commonConfigIds = commonConfigIds;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript( String script )
    {
        this.script = script;
    }

    public Preferences getConfig()
    {
        return config;
    }

    public void setConfig( Preferences config )
    {
        this.config = config;
    }

    public String getConfigString()
    {
        return configString;
    }

    public void setConfigString( String configString )
    {
        this.configString = configString;
    }
}
