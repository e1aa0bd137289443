/*
 * Default behavior for a server module: most interface methods do nothing or return an empty
 * string, an empty list or null, so subclasses override only what they need. The working parts do
 * three things. They build a module's web menu from the WebMenu extension of the installed module
 * plus per-module title settings, set or clear contract autopayment from an XML data document, and
 * list the payment methods that a module's settings enable. Settings are read through
 * Setup.getSetup().getModuleSetup for the given module id.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.ApplicationModule;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.dao.ContractAutopaymentDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Базовый класс для серверного модуля.
 */
public abstract class ModuleBase extends WebMenuBase implements ApplicationModule {
    @Override
    public void serializeContract(final Connection con, int contractId, int moduleId, XMLStreamWriter tables, boolean onlyCurrent) throws Exception {
    }

    @Override
    public String getStatus(Connection con, int moduleId, int contractId) throws BGException {
        // The default status is the empty string, not null.
        return "";
    }

    @Override
    public void moduleAction(ServerContext serverContext, int moduleId, Event event) throws Exception {
    }
    
    @Override
    public List<ModuleEntity> getObjectEntities (Connection con, int moduleId, int objectId) throws Exception {
    	// Returns null, not an empty list, unless overridden.
    	return null;
    }

    /**
     * The four lock and unlock methods do nothing here, so a module without service locking can
     * leave them as they are.
     */
    @Override
    public void lockServiceNow(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException {
    }

    @Override
    public void lockService(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException {
    }

    @Override
    public void unlockService(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException {
    }

    @Override
    public void unlockServiceNow(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException {
    }

	@Override
	public List<URL> getDeployment() {
        // Collections.emptyList is immutable, so callers cannot add deployment URLs to this
        // default.
        return Collections.emptyList();
	}

	@Override
	public void start(Connection con, final BGModule module) throws Exception {
    }

    public void deleteContractServices(Connection con, int contractId, int moduleId) throws Exception {
        new ContractServiceDao(con).deleteContractService(contractId, moduleId);
    }

    /**
     * Возвращает список элементов меню модуля. По-умолчанию получает из расширения {@link WebMenu} установленного модуля.
     *
     * @param con
     * @param module
     * @param moduleId
     * @param all
     * @return
     * @throws Exception
     */
    @Override
    public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all) throws Exception {
        List<MenuItem> list = new ArrayList<>();

        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);

        // A module whose installed descriptor has no WebMenu extension gets an empty list.
        Element extension = ModuleCache.getInstance().getInstalledModule(module).getServerExtensionMap().get(WebMenu.class.getName());
        if (extension == null) {
            return list;
        }
        // Each item starts with its titleDefault. With all=false, the setting for the item id
        // decides: "none" hides the item, any other value replaces the title, and with no setting
        // the item is hidden only when defaultVisible is "0". With all=true every item is listed
        // under its default title.
        for (Element itemElement : XMLUtils.selectElements(extension, "item")) {
            int id = Utils.parseInt(itemElement.getAttribute("id"));
            String title = itemElement.getAttribute("titleDefault");

            if (!all) {
                String webMenuItemTitle = moduleSetup.getWebMenuItem(id);
                if (webMenuItemTitle != null) {
                    // Example: item 3 with the setting "none" is skipped; with the setting "Pay"
                    // it is listed under the title Pay.
                    if ("none".equals(webMenuItemTitle)) {
                        continue;
                    } else {
                        title = webMenuItemTitle;
                    }
                } else {
                    if ("0".equals(itemElement.getAttribute("defaultVisible"))) {
                        continue;
                    }
                }
            }

            // Icon, action and description are copied from the attributes; DOM getAttribute gives
            // an empty string for a missing attribute.
            list.add(new MenuItem()
                    .setId(id)
                    .setTitle(title)
                    .setModule(module)
                    .setModuleId(moduleId)
                    .setIcon(itemElement.getAttribute("icon"))
                    .setAction(itemElement.getAttribute("action"))
                    .setDescription(itemElement.getAttribute("description"))
            );
        }

        return list;
    }

    protected void enableAutopayment(Document dataDoc, String moduleName, int moduleId, int contractId, Connection con, int userId) throws Exception {
        if (dataDoc != null) {
            Element moduleElement = XMLUtils.selectElement(dataDoc, "data/modules/" + moduleName + "[@mid=" + moduleId + "]");
            if (moduleElement != null) {
                ContractAutopaymentDao autopaymentDao = new ContractAutopaymentDao(con);
                autopaymentDao.setEnabled(moduleId, contractId, "on".equals(moduleElement.getAttribute("enabled")), userId);
            }
        }
    }

    /**
     * Clears this module's stored autopayment data for the contract through the DAO.
     */
    protected void removeAutopayment(int moduleId, int contractId, Connection con) throws Exception {
        ContractAutopaymentDao autopaymentDao = new ContractAutopaymentDao(con);
        autopaymentDao.cleanForContract(moduleId, contractId);
    }

    public List<PaymentMethod> getPaymentMethods(int moduleId) {
        // No methods by default, given as null rather than an empty list; getAutopaymentMethods
        // returns whatever this gives, including an override of it, unless it is overridden
        // itself.
        return null;
    }

    public List<PaymentMethod> getAutopaymentMethods(int moduleId) {
        return getPaymentMethods(moduleId);
    }

    /**
     * Helper for subclasses that lists SBP then CARD, each only when PREFIX_ENABLE and its own
     * PREFIX_SBP_ENABLE or PREFIX_CARD_ENABLE setting are on. For prefix foo, with FOO_ENABLE and
     * FOO_CARD_ENABLE true and FOO_SBP_ENABLE false, the result is [CARD].
     */
    protected List<PaymentMethod> getPaymentMethods(int moduleId, String prefix, Class<? extends ParameterMapKey> moduleSetupKeysClass) {
        List<PaymentMethod> methods = new ArrayList<>();

        try {
            ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);
            ParameterMapKey keyModuleEnable = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix.toUpperCase() + "_ENABLE");
            boolean moduleEnable = moduleSetup.getBoolean(keyModuleEnable);

            if (moduleEnable) {
                ParameterMapKey keySpbEnable = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix.toUpperCase() + "_SBP_ENABLE");
                if (moduleSetup.getBoolean(keySpbEnable)) {
                    methods.add(PaymentMethod.SBP);
                }

                ParameterMapKey keyCardEnable = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix.toUpperCase() + "_CARD_ENABLE");
                if (moduleSetup.getBoolean(keyCardEnable)) {
                    methods.add(PaymentMethod.CARD);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and the methods found so far are returned, so the list may be
            // empty or hold only SBP.
            logError(ex);
        }

        return methods;
    }

    public Map<String, Object> getContractAutopaymentData(int moduleId, int contractId, Connection con) {
        // Null by default, meaning no extra autopayment data for the contract.
        return null;
    }

    public PaymentMode getPaymentMode() {
        return PaymentMode.REDIRECT;
    }
}
