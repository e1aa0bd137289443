/*
 * Web-service contract for personal-account settings. It covers web menus and their binding to
 * contracts, the menu items each module offers, contract search modules with their parameters, and
 * limit handler parameters. JSONArray results and arguments pass through
 * XmlAdapters.JSONArrayAdapter for XML binding.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.xml.XmlAdapters;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Настройки личного кабинета: меню, модули поиска договора, обработчики управления лимитом.
 */
@WebService
public interface BGWebService
{
    /**
     * With withData false each item's data stays unset, for lists that need only id, title and
     * default flag.
     */
    public List<WebMenuItem> webMenuList( @WebParam(name = "withData") boolean withData ) throws BGException;

    /**
     * Сохраняет меню (новое - при коде 0) и возвращает его код.
     */
    public int webMenuUpdate( @WebParam(name = "webMenu") WebMenuItem webMenu ) throws BGException;

    /**
     * Binds one contract to a menu. In BGWebServiceImpl a webMenuId of 0 or less only removes the
     * existing binding.
     */
    public void setWebMenuIdForContract( @WebParam(name = "webMenuId") int webMenuId, @WebParam(name = "contractId") int contractId ) throws BGException;

    /**
     * Same binding for many contracts at once; the boolean reports success.
     */
    public boolean setWebMenuIdForContracts( @WebParam(name = "webMenuId") int webMenuId, @WebParam(name = "contractIds") List<Integer> contractIds ) throws BGException;

    @XmlJavaTypeAdapter(XmlAdapters.JSONArrayAdapter.class)
    public JSONArray getComponentList() throws BGException;

    @XmlJavaTypeAdapter(XmlAdapters.JSONArrayAdapter.class)
    public JSONArray getContractSearchModuleList() throws BGException;

    public boolean updateContractSearchModuleParams( @WebParam(name = "className") String className,
                                                     @XmlJavaTypeAdapter(XmlAdapters.JSONArrayAdapter.class) @WebParam(name = "params") JSONArray params ) throws BGException;

    public List<KeyValue> webLimitHandlers() throws BGException;

    public List<BGHandlerParameter> webLimitHandlerGeneralParameters( @WebParam(name = "className") String className ) throws BGException;

    /**
     * In the implementation, groupKey selects the N in the contract.limit.N setup keys.
     */
    public List<BGHandlerParameter> webLimitHandlerGroupParameters( @WebParam(name = "className") String className, @WebParam(name = "groupKey") String groupKey ) throws BGException;
}
