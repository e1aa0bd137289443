/*
 * JAX-WS service contract covering three areas. The first is module records: add, update, delete,
 * list, and lookup by name or by contract. The second is installed components: lists, install from
 * a zip name, uninstall, reinstall, available names and client module packets. The third is module
 * services: list, get, update and delete. Every method can throw BGException, and each parameter
 * carries an explicit WebParam name, so the names on the wire do not depend on compiled parameter
 * names. Service's DirectoryItem annotation points at this interface.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;
import java.util.Set;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Модули, установленные компоненты и услуги модулей.
 */
@WebService
public interface ModuleService
{
    public int moduleAdd( @WebParam(name = "module") String module, @WebParam(name = "title") String title ) throws BGException;

    public void moduleUpdate( @WebParam(name = "module") BGModule module ) throws BGException;

    public void moduleDelete( @WebParam(name = "id") int id ) throws BGException;

    public List<BGModule> moduleList() throws BGException;

    public List<BGModule> moduleByNameList( @WebParam(name = "name") String name ) throws BGException;

    public List<BGInstalledModule> installedModuleList() throws BGException;

    public List<BGInstalledModule> installedPluginList() throws BGException;

    /**
     * Returns only the module ids as a set, while contractModules returns full BGModule records
     * for the same contract.
     */
    public Set<Integer> contractModuleIds( @WebParam(name = "contractId") int contractId ) throws BGException;

    public List<BGModule> contractModules( @WebParam(name = "contractId") int contractId ) throws BGException;

    public List<BGInstalledModule> installedClientModuleList() throws BGException;

    /**
     * The packet comes back through a JAX-WS Holder out parameter rather than a return value; the
     * caller passes a Holder and reads its value after the call.
     */
    public void installedClientModulePacketGet( @WebParam(name = "name") String name, @WebParam(name = "result") Holder<DataHandler> result ) throws BGException;

    public void componentInstall( @WebParam(name = "zipName") String zipName ) throws BGException;

    public void componentUninstall( @WebParam(name = "name") String name ) throws BGException;

    public List<String> componentAvailable() throws BGException;

    public void componentReinstall( @WebParam(name = "id") int id ) throws BGException;

    public List<Service> moduleServiceList( @WebParam(name = "moduleId") int moduleId ) throws BGException;

    public List<Service> moduleUsedServiceList( @WebParam(name = "moduleId") int moduleId ) throws BGException;

    public List<Service> serviceList( @WebParam(name = "moduleId") int moduleId ) throws BGException;

    public Service serviceGet( @WebParam(name = "serviceId") int serviceId ) throws BGException;

    public int serviceUpdate( @WebParam(name = "service") Service service ) throws BGException;

    public void serviceDelete( @WebParam(name = "id") int id ) throws BGException;
}
