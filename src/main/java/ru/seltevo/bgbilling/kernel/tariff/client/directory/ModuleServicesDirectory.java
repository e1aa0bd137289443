/*
 * Read-only directory of a module's services, fetched through the ModuleService web service.
 * addValue returns -1 and removeValue does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import java.util.Optional;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.function.TryCall;

public class ModuleServicesDirectory extends DefaultDirectory
{
	@Override
	protected void loadDir(int moduleId)
	{
		TryCall.call(()->
		{
			// When ClientContext.get() yields null, a context built from null and zero arguments
			// is used instead.
			ClientContext ctx = Optional.ofNullable(ClientContext.get())
					.orElse(new ClientContext(null, 0, 0, null, null));
			items.addAll(ctx.getWebService(ModuleService.class , 0).serviceList(moduleId));
		});
	}

	@Override
    public int addValue(String value) {
        return -1;
    }

    @Override
    public void removeValue(int code) {}
}
