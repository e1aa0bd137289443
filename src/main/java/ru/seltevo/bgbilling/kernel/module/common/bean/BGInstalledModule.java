/*
 * Bean for an installed component that adds enabled flag, type, name, version, build, package
 * names and server extension elements to IdTitle's id and title. Every setter, including the
 * narrowed overrides of setId and setTitle, returns this so values can be set in one chain.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.Collections;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.IdTitle;

/**
 * Установленный компонент (таблица installed_modules): модуль, плагин или ядро.
 */
public class BGInstalledModule
    extends IdTitle
    implements GuiTitlable
{
    private boolean enabled;
    private ComponentType type;
    private String name;
    private String version;
    private String build;
    private String packageClient;
    private String packageServer;
    /**
     * Starts as an immutable empty map, so the getter does not return null unless null is set;
     * putting into the default map throws UnsupportedOperationException.
     */
    private Map<String, Element> serverExtensionMap = Collections.emptyMap();

    /**
     * Narrows the return type so chained calls keep this class.
     */
    @Override
    public BGInstalledModule setId(int id)
    {
        super.setId(id);
        return this;
    }

    @Override
    public BGInstalledModule setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public BGInstalledModule setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public ComponentType getType()
    {
        return type;
    }

    public BGInstalledModule setType(ComponentType type)
    {
        this.type = type;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public BGInstalledModule setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getVersion()
    {
        return version;
    }

    public BGInstalledModule setVersion(String version)
    {
        this.version = version;
        return this;
    }

    public String getBuild()
    {
        return build;
    }

    public BGInstalledModule setBuild(String build)
    {
        this.build = build;
        return this;
    }

    public String getPackageClient()
    {
        return packageClient;
    }

    public BGInstalledModule setPackageClient(String packageClient)
    {
        this.packageClient = packageClient;
        return this;
    }

    public String getPackageServer()
    {
        return packageServer;
    }

    public BGInstalledModule setPackageServer(String packageServer)
    {
        this.packageServer = packageServer;
        return this;
    }

    /**
     * Расширения серверной части из описания компонента: имя точки расширения - её элемент.
     */
    @XmlTransient
    public Map<String, Element> getServerExtensionMap()
    {
        return serverExtensionMap;
    }

    /**
     * Stores the given map as is, without copying.
     */
    public BGInstalledModule setServerExtensionMap(Map<String, Element> serverExtensionMap)
    {
        this.serverExtensionMap = serverExtensionMap;
        return this;
    }

    @Override
    public String getGuiTitle()
    {
        // Title T, name n and version v give "T [n v]"; a null name or version is printed as
        // "null".
        return getTitle() + " [" + name + " " + version + "]";
    }
}
