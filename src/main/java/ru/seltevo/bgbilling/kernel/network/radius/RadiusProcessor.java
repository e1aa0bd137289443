/*
 * Abstract base for a module's RADIUS handling: it finds the NAS for a packet, wraps access and
 * accounting processing in the NAS script's pre- and post-hooks, and passes packets to
 * nas.fanoutPacket according to five forward flags. Access exchanges share short-lived
 * RadiusSession objects kept in a concurrent map, keyed by State attribute bytes, which a
 * scheduled cleaner empties every 105 seconds. The constructor can load the NAS list and subscribe
 * to config and NAS-list events that reload it. Counters and MBean getters expose per-minute rates
 * and connection counts by status. Subclasses supply session creation, authentication,
 * authorization, module options, status and commands.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.util.RequestCounter;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.network.processor.Processor;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPTLSAuthenticator;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.Utils;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P> extends Processor
{
    /**
     * Each counter is built with 60 in the initializer block below and read through getCount by
     * the matching PerMinute MBean getter at the end of the class.
     */
    public final RequestCounter accountingStartCounter;
    public final RequestCounter accountingStopCounter;
    public final RequestCounter accountingUpdateCounter;

    public final RequestCounter authenticationAcceptCounter;
    public final RequestCounter authenticationRejectCounter;

    public final RequestCounter authenticationIgnoreCount;
    public final RequestCounter accountingIgnoreCount;
    public final RequestCounter accountingUpdateIgnoreCount;
    public final RequestCounter antispamIgnoreCount;

    /**
     * Keys wrap State attribute bytes, so lookups compare content rather than array identity.
     * Entries are added only in accessRequest and removed only by RadiusSessionCleaner. It is
     * concurrent because the cleaner runs on the scheduled executor's thread while requests are
     * handled elsewhere.
     */
    private final Map<RadiusSession.State, RadiusSession<N, P>> sessionMap;

    protected final Setup setup;
    protected final String module;
    protected final NasList<C, N> nasList;

    /**
     * initOptions writes these flags again after config-change events, while request handling
     * reads them; volatile makes the new values visible to the reading threads.
     */
    protected volatile boolean forwardAfterPreprocess;
    protected volatile boolean forwardAfterProcess;
    protected volatile boolean forwardAccessRequest;
    protected volatile boolean forwardAccessAnswer;
    protected volatile boolean forwardAccountingResponse;

    class RadiusSessionCleaner implements Runnable
    {
        @Override
        public void run()
        {
            BGNestedContext.push("radius");
            try
            {
                final long time = System.currentTimeMillis();
                // Removing through the iterator is allowed on a ConcurrentHashMap while other
                // threads add entries. Sessions refreshed after the snapshot in time survive this
                // pass.
                for (Iterator<Map.Entry<RadiusSession.State, RadiusSession<N, P>>> i = sessionMap.entrySet().iterator(); i.hasNext();)
                {
                    // accessRequest sets killTime to now plus 8000 ms, so an idle session is
                    // dropped by the first sweep after 8 s. With a 105 s period its real lifetime
                    // lies between about 8 and 113 seconds.
                    if (time > i.next().getValue().killTime) i.remove();
                }
                if ( getLogger().isDebugEnabled() )
                    getLogger().debug("After clean old rad sessions: " + sessionMap.size());
            }
            finally
            {
                BGNestedContext.pop();
            }
        }
    }

    /**
     * Callback for processConnections; returning false stops the walk over every remaining NAS,
     * not just the current one.
     */
    public interface ConnectionIterator<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
    {
        public abstract boolean processConnection(N nas, C con);
    };

    {
        // The initializer runs before the constructor body, so the counters and sessionMap already
        // exist when reloadNasList hands this processor to nasList.load.
        accountingStartCounter = new RequestCounter(60);
        accountingStopCounter = new RequestCounter(60);
        accountingUpdateCounter = new RequestCounter(60);

        authenticationAcceptCounter = new RequestCounter(60);
        authenticationRejectCounter = new RequestCounter(60);

        authenticationIgnoreCount = new RequestCounter(60);
        accountingIgnoreCount = new RequestCounter(60);
        accountingUpdateIgnoreCount = new RequestCounter(60);
        antispamIgnoreCount = new RequestCounter(60);

        sessionMap = new ConcurrentHashMap<RadiusSession.State, RadiusSession<N, P>>();
    }

    /**
     * Same as the full constructor with both the initial NAS load and the reload listeners
     * switched on.
     */
    @Deprecated
    public RadiusProcessor(final Setup setup, final String module, final int moduleId, final NasList<C, N> nasList)
            throws BGException
    {
        this(setup, module, moduleId, nasList, true, true);
    }

    public RadiusProcessor(final Setup setup, final String module, final int moduleId, final NasList<C, N> nasList,
            boolean loadNasList, boolean linkReload) throws BGException
    {
        super(SetupParam.getApplicationId(setup), setup, moduleId);
        this.setup = setup;
        this.module = module;
        this.nasList = nasList;

        EAPTLSAuthenticator.init(setup);

        // With loadNasList false, the list stays as the caller passed it until reloadNasList runs,
        // for example from one of the event listeners below.
        if (loadNasList)
        {
            reloadNasList();
        }

        // First sweep after 105 s, then every 105 s.
        setup.getScheduledExecutorService().scheduleAtFixedRate(new RadiusSessionCleaner(), 105, 105, TimeUnit.SECONDS);

        if (linkReload)
        {
            EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>()
            {
                @Override
                public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx)
                {
                    // Module id 0 is treated as a change that concerns every module. Config is
                    // reloaded first, so the NAS list and afterNasListReload see the new settings.
                    if (e.getModuleId() == 0 || e.getModuleId() == moduleId)
                    {
                        reloadConfig();
                        reloadNasList();
                        afterNasListReload();
                    }
                }
            }, ModuleConfigModifiedEvent.class);
            // This listener is registered with this moduleId and also checks it in notify. It
            // reloads only the NAS list, not the config or the forward flags.
            EventProcessor.getInstance().addListener(new EventListener<NasListModifiedEvent>()
            {
                @Override
                public void notify(NasListModifiedEvent e, EventListenerContext ctx)
                {
                    if (e.getModuleId() == moduleId)
                    {
                        reloadNasList();
                        afterNasListReload();
                    }
                }
            }, NasListModifiedEvent.class, moduleId, null);
        }

        // Runs last, after listener registration, so the flags are set when the constructor
        // returns.
        initOptions(setup, moduleId);
    }

    /**
     * When the module has its own setup, the subclass decides all five flags through
     * initModuleOptions. Otherwise each flag comes from the global radius.forward keys and
     * defaults to false. Either way the resulting values are logged at info level.
     */
    protected void initOptions(Setup setup, int moduleId)
    {
        final ModuleSetup moduleSetup = setup.getModuleSetup(moduleId);
        if (moduleSetup != null)
        {
            initModuleOptions(moduleSetup);
        }
        else
        {
            this.forwardAfterPreprocess = setup.getBoolean("radius.forward.after.preprocess", false);
            this.forwardAfterProcess = setup.getBoolean("radius.forward.after.process", false);
            this.forwardAccessRequest = setup.getBoolean("radius.forward.access.request", false);
            this.forwardAccessAnswer = setup.getBoolean("radius.forward.access.answer", false);
            this.forwardAccountingResponse = setup.getBoolean("radius.forward.accounting.response", false);
        }

        getLogger().info(String.format("forwardAfterPreprocess = %s \nforwardAfterProcess = %s \n forwardAccessRequest = %s \nforwardAccessAnswer = %s \n forwardAccountingResponse = %s",
                forwardAfterPreprocess,
                forwardAfterProcess,
                forwardAccessRequest,
                forwardAccessAnswer,
                forwardAccountingResponse));
    }

    protected abstract void initModuleOptions(final ModuleSetup moduleSetup);

    protected boolean getBooleanValue(final ModuleSetup moduleSetup, ParameterMapKey parameterMapKey, String key, boolean def)
    {
        // The module parameter is parsed first, and the global value of key (or def if that is
        // unset) is passed as the fallback. Example: no module value and no global key with def
        // true gives true.
        return Utils.parseBoolean(moduleSetup.get(parameterMapKey), setup.getBoolean(key, def));
    }

    /**
     * reload config and reloading config params
     */
    protected void reloadConfig()
    {
        BGNestedContext.push("processor");
        try
        {
            getLogger().info("Reloading config");
            // Refreshes this module's configuration in Setup, then rereads the forward flags, so a
            // changed flag takes effect on the next packet.
            Setup.getSetup().reloadConfig(moduleId);
            initOptions(setup, moduleId);
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    protected void reloadNasList()
    {
        BGNestedContext.push("processor");
        try
        {
            getLogger().info("Reloading nas list");
            // The pooled connection is closed in finally, even when load throws.
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                nasList.load(setup, this, con, moduleId);
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Hook that is empty by default. It runs after each event-driven reload but not after the
     * reload done in the constructor.
     */
    protected void afterNasListReload()
    {
    }

    /**
     * Lookup order is NAS-Identifier, NAS-IP-Address, NAS-IPv6-Address, then the UDP source
     * address, and the first hit wins. Example: an identifier unknown to the list but a
     * NAS-IP-Address that matches still resolves by IP. Returns null when nothing matches.
     */
    protected N getNas(SocketAddress clientAddress, RadiusPacket packet)
    {
        N nas = null;
        // NAS-Identifier
        RadiusAttribute.RadiusAttributeString nasIdentifier = (RadiusAttribute.RadiusAttributeString) packet.getAttribute(Vendors.STANDART_VENDOR, 32);
        if (nasIdentifier != null)
        {
            nas = nasList.get(nasIdentifier.getValue());
        }

        if (nas == null)
        {
            // NAS-IP-Address
            RadiusAttribute<?> nasIP = packet.getAttribute(Vendors.STANDART_VENDOR, 4);
            if (nasIP != null)
            {
                try
                {
                    nas = nasList.get(InetAddress.getByAddress(nasIP.getDataAsByteArray()));
                }
                catch (UnknownHostException e)
                {
                    // getByAddress rejects byte arrays whose length is neither 4 nor 16. The error
                    // is logged and the search goes on to the next source.
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        if (nas == null)
        {
            // NAS-IPv6-Address
            RadiusAttribute<?> nasIP = packet.getAttribute(Vendors.STANDART_VENDOR, 95);
            if (nasIP != null)
            {
                try
                {
                    nas = nasList.get(InetAddress.getByAddress(nasIP.getDataAsByteArray()));
                }
                catch (UnknownHostException e)
                {
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        // Only an InetSocketAddress carries an IP, so other SocketAddress types skip this last
        // fallback.
        if (nas == null && clientAddress instanceof InetSocketAddress)
        {
            InetSocketAddress address = (InetSocketAddress) clientAddress;
            nas = nasList.get(address.getAddress());
        }
        return nas;
    }

    public NasList<C, N> getNasList()
    {
        return nasList;
    }

    public final Iterable<C> connections()
    {
        return nasList.connections();
    }

    public abstract String executeCommand(final String command, final String argument);

    /**
     * Visits NAS by NAS and, within each, connection by connection; the first false from the
     * callback returns at once.
     */
    public void processConnections(ConnectionIterator<C, N> iterator)
    {
        for (N nas: nasList.nases())
        {
            for (C con: nas.connections())
            {
                if (!iterator.processConnection(nas, con)) return;
            }
        }
    }

    protected void preprocessAccessRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet)
    {
        // Each hook hands the NAS's own script the master and slave connections from the set, plus
        // the shared Setup.
        nas.getScript().preprocessAccessRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void preprocessAccountingRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet)
    {
        nas.getScript().preprocessAccountingRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void postprocessAccessRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet)
    {
        nas.getScript().postprocessAccessRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void postprocessAccountingRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet)
    {
        nas.getScript().postprocessAccountingRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected int insertToLog(Date date, RadiusPacket packet)
    {
        // Returns the new log record id, which addToLog later uses to attach the response to the
        // same record.
        return RadiusUtils.insertToLog(setup, moduleId, packet, date);
    }

    protected void addToLog(Date date, RadiusPacket packet, int recordId)
    {
        RadiusUtils.addToLog(setup, moduleId, packet, date, recordId);
    }

    /**
     * Order: preprocess script, read State, log the request, find or create the session, run
     * accessRequestImpl, echo State, forward, postprocess script, then log the response. A
     * logRecordId of 0 or below means the request was not logged yet, so a new record is inserted
     * here.
     */
    public void accessRequest(final RadiusListenerWorker<N> req, final N nas, int logRecordId, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet)
            throws BGException
    {
        preprocessAccessRequest(nas, request, response, connectionSet);

        // State
        final RadiusAttribute<byte[]> stateAttribute = request.getAttribute(Vendors.STANDART_VENDOR, 24);
        // A request without a State attribute gets a null state, so it always starts a new
        // session.
        final RadiusSession.State state = stateAttribute != null ? new RadiusSession.State(stateAttribute.getDataAsByteArray()) : null;

        Date date = new Date();
        if (logRecordId <= 0) logRecordId = insertToLog(date, request);

        RadiusSession<N, P> radiusSession = getRadiusSession(request, state);
        if (radiusSession == null)
        {
            getLogger().debug("Create new radius session.");
            radiusSession = newRadiusSession(connectionSet.getConnection(), nas, request, state);
            // Both new and reused sessions get 8 s from now, so each request of a multi-step
            // exchange extends the session's life.
            radiusSession.killTime = System.currentTimeMillis() + 8000;
            if (radiusSession.stateAttribute != null)
            {
                // The session is stored under its own stateAttribute, which newRadiusSession
                // chooses and may differ from the incoming state. A session with no stateAttribute
                // is never stored, so no later request can find it.
                sessionMap.put(new RadiusSession.State(radiusSession.stateAttribute), radiusSession);
            }
        }
        else
        {
            radiusSession.killTime = System.currentTimeMillis() + 8000;
        }
        // Attaches the session to the worker so later stages of this request can reach it.
        req.radiusSession = radiusSession;

        accessRequestImpl(req, nas, request, response, date, radiusSession, logRecordId, connectionSet);

        if (radiusSession.stateAttribute != null)
        {
            // Echoes the session's State into the response so the NAS can return it on its next
            // Access-Request and the lookup above finds the session.
            response.setAttribute(new RadiusAttribute<byte[]>(Vendors.STANDART_VENDOR, 24, ByteBuffer.wrap(radiusSession.stateAttribute)));
        }

        // forward access if configured to do after processing
        if( forwardAfterProcess && forwardAccessRequest )
        {
            if ( getLogger().isDebugEnabled() )
                getLogger().debug("Forward access request after processing. Packet: " + request.toString());

            nas.fanoutPacket(req, request);
        }
        if( forwardAfterProcess && forwardAccessAnswer )
        {
            if ( getLogger().isDebugEnabled() )
                getLogger().debug("Forward access answer after processing. Packet: " + response.toString());

            nas.fanoutPacket(req, response);
        }

        // Runs after forwarding and before the response is logged, so the log holds the response
        // as the script left it.
        postprocessAccessRequest(nas, request, response, connectionSet);
        addToLog(date, response, logRecordId);
    }

    protected void accessRequestImpl(final RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final Date date, final RadiusSession<N, P> radiusSession,
            final int logRecordId, final ConnectionSet connectionSet)
    {
        radiusSession.accessRequest(this, req, nas, request, response, connectionSet, logRecordId);
    }

    private RadiusSession<N, P> getRadiusSession(RadiusPacket request, final RadiusSession.State state)
    {
        // Returns null when the request has no State or the stored session has already been swept.
        RadiusSession<N, P> session = null;
        if (state != null)
        {
            session = sessionMap.get(state);
            if (session != null)
            {
                // User-Name
                final RadiusAttribute<String> uName = request.getAttribute(Vendors.STANDART_VENDOR, 1);
                // A follow-up request without User-Name gets a clone of the name stored with the
                // session, so later code can rely on the attribute being present.
                if (uName == null) request.setAttribute(session.userNameAttribute.clone());
            }
        }
        return session;
    }

    protected abstract RadiusSession<N, P> newRadiusSession(final Connection con, final N nas, final RadiusPacket packet, final RadiusSession.State st);

    /**
     * Forwarding depends on the two flags. Both false forwards the request before preprocessing,
     * even if it is later skipped. forwardAfterPreprocess alone forwards after preprocessing
     * unless skipped. forwardAfterProcess forwards after accounting, plus the response when
     * forwardAccountingResponse is set.
     */
    public C accountingRequest(RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet, Date time)
    {
        // forward accounting packet before processing in selected modes
        if (!forwardAfterProcess && !forwardAfterPreprocess)
        {
            nas.fanoutPacket(req, request);
        }

        preprocessAccountingRequest(nas, request, response, connectionSet);

        // The preprocess script can set skip. Then accounting, the response code and
        // postprocessing are all bypassed and null is returned.
        if(req.isSkip())
        {
            getLogger().info("Skip flag is true. Skip packet");
            return null;
        }

        // forward accounting packet before processing in selected modes
        if (!forwardAfterProcess && forwardAfterPreprocess)
        {
            nas.fanoutPacket(req, request);
        }

        final C result = accounting(req, nas, request, response, connectionSet, time);

        if (forwardAfterProcess)
        {
            nas.fanoutPacket(req, request);
        }

        if (forwardAfterProcess && forwardAccountingResponse)
        {
            getLogger().info("Add accounting response packet to queue for forwarding");
            nas.fanoutPacket(req, response);
        }

        postprocessAccountingRequest(nas, request, response, connectionSet);

        return result;
    }

    protected abstract int authentication(final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> radiusSession, final RadiusPacket request, final RadiusPacket response,
            ConnectionSet connectionSet, final int logRecordId);

    protected abstract int authorization(final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> radiusSession, final RadiusPacket request, final RadiusPacket response,
            final ConnectionSet connectionSet, final int logRecordId, final Contract contract, final Object login, final String openPassw);

    protected C accounting(RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet, Date time)
    {
        C result;
        // Acct-Status-Type
        final int acctStatusType = request.getIntAttribute(Vendors.STANDART_VENDOR, 40, 0);
        switch (acctStatusType)
        {
            // Start
            case 1:
            {
                result = nas.startConnection(req, request, response, connectionSet, time);
                break;
            }
            // Stop
            case 2:
            {
                result = nas.stopConnection(req, request, response, connectionSet);
                break;
            }
            // Interim-Update
            case 3:
            {
                result = nas.updateConnection(req, request, response, connectionSet);
                break;
            }
            default:
            {
                // Unknown status types change no connection, yet the response below still gets
                // code 5.
                result = null;
                break;
            }
        }
        // Accounting-Response
        response.setCode((byte) 5);
        return result;
    }

    /**
     * Requires a public constructor taking (Setup, int) on the concrete class; otherwise
     * NoSuchMethodException is thrown.
     */
    public static RadiusProcessor<?, Nas<?, ?, ?>, ?> newInstance(Class<? extends RadiusProcessor> clazz, Setup setup, int moduleId)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException
    {
        return clazz.getConstructor(Setup.class, int.class).newInstance(setup, moduleId);
    }

    protected List<C> getConnectionList()
    {
        // Builds a new list on every call, so callers can change it without touching the NAS
        // connection collections.
        final List<C> result = new ArrayList<C>();
        for (N nas : nasList.nases())
        {
            for (C con : nas.connections())
            {
                result.add(con);
            }
        }
        return result;
    }

    public abstract String getStatus();

    /**
     * Each call scans every connection of every NAS, so the three MBean counts cost one full pass
     * each.
     */
    private int getConnectionsCount(final NasConnection.Status status)
    {
        int result = 0;
        for (N nas : nasList.nases())
        {
            for (C con : nas.connections())
            {
                if (con.getStatus() == status) result++;
            }
        }
        return result;
    }

    @MBeanAttribute
    public int getActiveConnectionsCount()
    {
        return getConnectionsCount(NasConnection.Status.working);
    }

    @MBeanAttribute
    public int getSuspendedConnectionCount()
    {
        return getConnectionsCount(NasConnection.Status.suspended);
    }

    @MBeanAttribute
    public int getStoppedConnectionCount()
    {
        return getConnectionsCount(NasConnection.Status.stopped);
    }

    @MBeanAttribute
    public int getAccountingStartPerMinute()
    {
        return accountingStartCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingStopPerMinute()
    {
        return accountingStopCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdatePerMinute()
    {
        return accountingUpdateCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessAcceptPerMinute()
    {
        return authenticationAcceptCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRejectPerMinute()
    {
        return authenticationRejectCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRequestIgnorePerMinute()
    {
        return authenticationIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdateIgnorePerMinute()
    {
        return accountingUpdateIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAntispamIgnorePerMinute()
    {
        return antispamIgnoreCount.getCount();
    }
}
