package seltevo.billing.server.load.bean;

import java.util.Calendar;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.ListItem;

/**
 * Bean for one row of the source table. Setters return this so a row can be filled in one chain;
 * setId and setTitle are overridden only to narrow their return type to Source.
 */
public class Source
    extends IdTitle
    implements ListItem, Idable
{
    /**
     * Type codes must stay contiguous from 1 to 5, because checkSourceType tests the range rather
     * than each value.
     */
    public static final int TYPE_FTP = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_NETFLOW = 3;
    public static final int TYPE_SFLOW = 4;
    public static final int TYPE_SNMP = 5;

    //атрибуты
    private int moduleId;
    private int type;
    private String hostOrDir;
    private String user;
    private String pswd;
    private String comment;
    private Calendar date1;
    private Calendar date2;
    private String config;
    /**
     * @return the comment
     */
    public String getComment()
    {
        return comment;
    }
    /**
     * @return the config
     */
    public String getConfig()
    {
        return config;
    }
    /**
     * @return the date1
     */
    public Calendar getDate1()
    {
        return date1;
    }
    /**
     * @return the date2
     */
    public Calendar getDate2()
    {
        return date2;
    }
    /**
     * @return the hostOrDir
     */
    public String getHostOrDir()
    {
        return hostOrDir;
    }
    /**
     * @return the moduleId
     */
    public int getModuleId()
    {
        return moduleId;
    }
    /**
     * @return the pswd
     */
    public String getPswd()
    {
        return pswd;
    }
    /**
     * @return the type
     */
    public int getType()
    {
        return type;
    }
    /**
     * @return the user
     */
    public String getUser()
    {
        return user;
    }
    /**
     * @param comment the comment to set
     */
    public Source setComment(String comment)
    {
        this.comment = comment;
        return this;
    }
    /**
     * @param config the config to set
     */
    public Source setConfig(String config)
    {
        this.config = config;
        return this;
    }
    /**
     * @param date1 the date1 to set
     */
    public Source setDate1(Calendar date1)
    {
        this.date1 = date1;
        return this;
    }
    /**
     * @param date2 the date2 to set
     */
    public Source setDate2(Calendar date2)
    {
        this.date2 = date2;
        return this;
    }
    /**
     * @param hostOrDir the hostOrDir to set
     */
    public Source setHostOrDir(String hostOrDir)
    {
        this.hostOrDir = hostOrDir;
        return this;
    }
    /**
     * @param id the id to set
     */
    @Override
	public Source setId(int id)
    {
        super.setId(id);
        return this;
    }
    /**
     * @param moduleId the moduleId to set
     */
    public Source setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }
    /**
     * @param pswd the pswd to set
     */
    public Source setPswd(String pswd)
    {
        this.pswd = pswd;
        return this;
    }
    /**
     * @param title the title to set
     */
    @Override
	public Source setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }
    /**
     * @param type the type to set
     */
    public Source setType(int type)
    {
        this.type = type;
        return this;
    }
    /**
     * @param user the user to set
     */
    public Source setUser(String user)
    {
        this.user = user;
        return this;
    }

    public static final boolean checkSourceType(int type)
    {
        // True only for 1..5. A new type code outside this range needs the bounds moved.
        return type >= TYPE_FTP && type <= TYPE_SNMP;
    }

    /**
     * Only netflow, sflow and snmp are matched by name, case-sensitively. Any other string,
     * including a numeric one such as "2", goes to Utils.parseInt.
     */
    public static final int nameToType(String type)
    {
        if( "netflow".equals(type)){
        	return TYPE_NETFLOW;
        }
        else if( "sflow".equals(type)){
        	return TYPE_SFLOW;
        }
        else if( "snmp".equals(type)){
        	return TYPE_SNMP;
        }
        else{
        	return Utils.parseInt(type);
        }
    }

    /**
     * Reverse of the names above: 3, 4 and 5 map back to their names. TYPE_FTP, TYPE_FILE and
     * unknown codes give a marker such as "??? [2]".
     */
    public static final String typeToName(int type)
    {
        switch( type){
        case TYPE_NETFLOW: return "netflow";
        case TYPE_SFLOW: return "sflow";
        case TYPE_SNMP: return "snmp";
        }
        return "??? ["+type+"]";
    }
}
