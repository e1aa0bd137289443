/*
 * Describes one running billing application. It holds its identity (id, title, host, pid, start
 * time) and a runtime snapshot (Java version, memory figures, thread count). AppInfoItem is the
 * short form for lists and has only id, title, host and start time; toAppInfoItem copies those
 * four fields. The getters carry @XmlAttribute, so JAXB writes each property as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.admin.apps.common.bean;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Сведения о запущенном приложении биллинга (сервер, планировщик...).
 */
public class AppInfo
{
    /**
     * Строка списка приложений.
     */
    public static class AppInfoItem
    {
        /**
         * Same id as the AppInfo it was copied from. AppsCache uses 0 for the billing server.
         */
        private int appId;
        private String title;
        private String host;
        private Date startTime;

        @XmlAttribute
        public int getAppId()
        {
            return appId;
        }

        public void setAppId( int appId )
        {
            this.appId = appId;
        }

        @XmlAttribute
        public String getTitle()
        {
            return title;
        }

        public void setTitle( String title )
        {
            this.title = title;
        }

        @XmlAttribute
        public String getHost()
        {
            return host;
        }

        public void setHost( String host )
        {
            this.host = host;
        }

        @XmlAttribute
        public Date getStartTime()
        {
            return startTime;
        }

        public void setStartTime( Date startTime )
        {
            this.startTime = startTime;
        }
    }

    private int appId;
    private String title;
    private String host;
    /**
     * AppsCache fills this from ProcessHandle.current().pid().
     */
    private long pid;
    private Date startTime;
    private String javaVersion;
    /**
     * AppsCache fills the three memory fields from Runtime.maxMemory, totalMemory and freeMemory,
     * all in bytes. Heap in use is memoryTotal minus memoryFree: for example, 512 MB total and 200
     * MB free means 312 MB in use.
     */
    private long memoryMax;
    private long memoryTotal;
    private long memoryFree;
    /**
     * AppsCache fills this from Thread.activeCount(), which is only an estimate of live threads in
     * the caller's thread group.
     */
    private int threadCount;

    /**
     * Only references are copied, so the item and this object share the same mutable Date for
     * startTime.
     */
    public AppInfoItem toAppInfoItem()
    {
        AppInfoItem item = new AppInfoItem();
        item.setAppId( appId );
        item.setTitle( title );
        item.setHost( host );
        item.setStartTime( startTime );
        return item;
    }

    @XmlAttribute
    public int getAppId()
    {
        return appId;
    }

    public void setAppId( int appId )
    {
        this.appId = appId;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    @XmlAttribute
    public String getHost()
    {
        return host;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    @XmlAttribute
    public long getPid()
    {
        return pid;
    }

    public void setPid( long pid )
    {
        this.pid = pid;
    }

    @XmlAttribute
    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime( Date startTime )
    {
        this.startTime = startTime;
    }

    @XmlAttribute
    public String getJavaVersion()
    {
        return javaVersion;
    }

    public void setJavaVersion( String javaVersion )
    {
        this.javaVersion = javaVersion;
    }

    @XmlAttribute
    public long getMemoryMax()
    {
        return memoryMax;
    }

    public void setMemoryMax( long memoryMax )
    {
        this.memoryMax = memoryMax;
    }

    @XmlAttribute
    public long getMemoryTotal()
    {
        return memoryTotal;
    }

    public void setMemoryTotal( long memoryTotal )
    {
        this.memoryTotal = memoryTotal;
    }

    @XmlAttribute
    public long getMemoryFree()
    {
        return memoryFree;
    }

    public void setMemoryFree( long memoryFree )
    {
        this.memoryFree = memoryFree;
    }

    @XmlAttribute
    public int getThreadCount()
    {
        return threadCount;
    }

    public void setThreadCount( int threadCount )
    {
        this.threadCount = threadCount;
    }
}
