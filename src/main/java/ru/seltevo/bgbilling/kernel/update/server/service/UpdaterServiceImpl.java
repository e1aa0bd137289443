/*
 * Collects update-unit descriptions from the kernel, each module and each installed plugin into
 * one search result. getUpdaterUnitItemList fixes the order of the packages, and
 * buildUpdaterUnitItemList instantiates each class there that directly implements UpdaterUnit,
 * converts it to an item and stamps the owning component's name and id on it.
 */
package ru.seltevo.bgbilling.kernel.update.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.bgbilling.kernel.update.server.bean.UpdaterUnit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService")
public class UpdaterServiceImpl
	extends AbstractService
	implements UpdaterService
{
	@Override
	public SearchResult<UpdaterUnitItem> updaterUnitItemSearch(String componentKey, String status, Page page) throws BGException {
		return tryReturn(() -> {
			// The list is rebuilt on every call, so it follows the modules currently held in
			// ModuleCache; the given page is passed to the result as is.
			SearchResult<UpdaterUnitItem> searchResult = new SearchResult<>(page);
			searchResult.setList(getUpdaterUnitItemList());
			return searchResult;
		});
	}

	/** Формирование списка юнитов всех модулей и плагинов. */
	private List<UpdaterUnitItem> getUpdaterUnitItemList() {
		List<UpdaterUnitItem> list = new ArrayList<>();
		// Kernel units come first with unit id "0", then module units in ModuleCache order, then
		// plugin units.
		buildUpdaterUnitItemList("ru.seltevo.bgbilling.kernel.update.server.unit", "kernel", "0", list);
		for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
			buildUpdaterUnitItemList(bgModule.getInstalledModule().getPackageServer() + ".unit", bgModule.getName(), String.valueOf(bgModule.getId()), list);
		}
		// Only installed entries of type PLUGIN are scanned here, each by its own server package,
		// name and id.
		for (BGInstalledModule bgInstalledModule : ModuleCache.getInstance().getInstalledModulesList().stream().filter(n -> n.getType() == ComponentType.PLUGIN).toList()) {
			buildUpdaterUnitItemList(bgInstalledModule.getPackageServer() + ".unit", bgInstalledModule.getName(), String.valueOf(bgInstalledModule.getId()), list);
		}
		return list;
	}

	/** Набивка промежуточно списка. */
	private void buildUpdaterUnitItemList(String packageName, String componentName, String unitId, List<UpdaterUnitItem> list) {
		for (Class<?> clazz : Utils.getClassList(packageName)) {
			Class<?>[] classInterfaces = clazz.getInterfaces();
			// getInterfaces lists only the interfaces the class declares itself, so a class that
			// gets UpdaterUnit through a superclass or a sub-interface is not picked up.
			for (Class<?> clazzIf : classInterfaces) {
				if (clazzIf == UpdaterUnit.class) {
					try {
						// Needs a public no-argument constructor; any failure while creating or
						// converting the unit is printed and that class is left out of the list.
						UpdaterUnit updaterUnit = clazz.asSubclass(UpdaterUnit.class).getConstructor().newInstance();
						UpdaterUnitItem updaterUnitItem = updaterUnit.toUpdaterUnitItem();
						updaterUnitItem.setComponentName(componentName);
						updaterUnitItem.setUnitId(unitId);
						list.add(updaterUnitItem);
						break;
					} catch (Exception ex) {
						ex.printStackTrace();
						break;
					}
				}
			}
		}
	}
}
