/*
 * Runs tariff-option deactivation in the background. The EventWorker base is set up for
 * TariffOptionDeactivateEvent, and start launches a thread named tariff-option-worker over this
 * object. Each event that reaches doTask is handed to a ContractTariffOptionActivateManager built
 * on the database connection of the EventListenerContext created in the constructor, and stop
 * delegates to the base shutdown.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server;

import java.beans.ConstructorProperties;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.EventWorker;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;

public class TariffOptionWorker
    extends EventWorker
    implements Lifecycle
{
    int aa = 5;

    @ConstructorProperties({ "setup" })
    public TariffOptionWorker(EventProcessor ep, Setup setup)
        throws BGException
    {
        super(ep, TariffOptionDeactivateEvent.class, 0, -1, null);
        // context must be assigned here because deactivate casts it to EventListenerContext to
        // obtain its connection; moduleId is not declared in this class and comes from the
        // superclass.
        context = new EventListenerContext(setup, moduleId, SetupParam.getApplicationName());
    }

    @Override
    public void start()
        throws BGException
    {
        getLogger().info("Starting TariffOptionWorker");
        new Thread(this, "tariff-option-worker").start();
    }

    @Override
    public void stop()
        throws BGException
    {
        shutdown();
    }

    @Override
    protected boolean runWorker()
        throws BGException
    {
        return doTasks();
    }

    @Override
    public Object doTask(Object task)
        throws BGException
    {

        // Tasks of any other type are ignored, and every call returns null.
        if (task instanceof TariffOptionDeactivateEvent)
        {
            deactivate((TariffOptionDeactivateEvent) task);
        }
        return null;
    }

    private void deactivate(TariffOptionDeactivateEvent e)
        throws BGException
    {
        // A failure is logged with the contract and option ids and is not rethrown, so doTask
        // returns normally to its caller even when deactivation fails.
        try
        {

            ContractTariffOptionActivateManager manager = new ContractTariffOptionActivateManager(((EventListenerContext)context).getConnection());
            manager.tryDeactivateOption(e.getUserId(), e.getContractId(), e.getContractTariffOptionId(), false, true);

        }
        catch (Exception ex)
        {
            getLogger().error("Error while deactivating option " + e.getContractTariffOptionId() + "for cid:" + e.getContractId() + ". " + ex.getMessage(), ex);
        }
    }

}
