/*
 * Keeps every tariff variable in memory together with its dated values, and answers which value a
 * variable has on a given day. The first getInstance call builds the map from the database and
 * registers it for variable-modification events; each event replaces the whole map with a newly
 * loaded one. Because a map is fully built and wrapped as unmodifiable before being assigned to
 * the volatile field, readers see either the old map or the new one. Lookups that find no value
 * fall back to the variable named by upId.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffVarDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffVarValueDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Переменные тарифного плана со значениями по периодам.
 */
public class TariffVarRuntimeMap
    extends BGLogger
    implements EventListener<TariffVarModifiedEvent>
{
    /**
     * Переменные по их идентификатору.
     */
    private volatile Map<Integer, TariffVarRuntime> idMap;

    /**
     * Holds the one shared instance; compareAndSet on this reference decides which of several
     * racing builders is kept.
     */
    private static final AtomicReference<TariffVarRuntimeMap> REFERENCE = new AtomicReference<>();

    public static TariffVarRuntimeMap getInstance()
    {
        // The server context comes from the calling thread, so the first call must run on a thread
        // that has one.
        ServerContext context = ThreadContext.get( ServerContext.class );

        TariffVarRuntimeMap result = REFERENCE.get();

        // Racing callers may each build an instance. compareAndSet keeps the first one, and a loser
        // detaches its own listener and returns the stored instance.
        if( result == null )
        {
            try
            {
                TariffVarRuntimeMap newResult = new TariffVarRuntimeMap();

                EventProcessor ep = EventProcessor.getInstance();

                ep.addListener( newResult, TariffVarModifiedEvent.class, 0, null );

                newResult.idMap = newResult.load( context.getConnectionSet().getConnection() );

                if( REFERENCE.compareAndSet( null, newResult ) )
                {
                    result = newResult;
                }
                else
                {
                    ep.removeListener( newResult );
                    result = REFERENCE.get();
                }
            }
            catch( Exception ex )
            {
                // On failure the error is logged and null is returned; REFERENCE stays null, so
                // the next call tries to build again.
                BGLogger.error( ex );
            }
        }

        return result;
    }

    /**
     * Оповещение об изменении справочника тарифных переменных
     */
    @Override
    public void notify( TariffVarModifiedEvent e, EventListenerContext ctx )
        throws Exception
    {
        // If loading throws, the exception leaves before the assignment and the previous map stays
        // in use.
        idMap = load();
    }

    public Optional<TariffVar> opt( int id, LocalDate date )
    {
        return Optional.ofNullable( get( id, date ) );
    }

    /**
     * The first value whose period contains the date decides the result. If that value is null, or
     * if no period matches and the default is null, the lookup defers to the parent variable when
     * upId is positive. An unknown id returns null, and a found variable is returned through
     * copyTariffVar.
     */
    public TariffVar get( int id, LocalDate date )
    {
        Objects.requireNonNull( date );

        TariffVarRuntime tariffVarRuntime = idMap.get( id );
        if( tariffVarRuntime != null )
        {
            TariffVar tariffVar = tariffVarRuntime.getTariffVar();

            if( !tariffVarRuntime.getValues().isEmpty() )
            {
                for( TariffVarValue tariffVarValue : tariffVarRuntime.getValues() )
                {
                    Period period = tariffVarValue.getPeriod();

                    // A null bound leaves that side open, and the bounds are inclusive: only a
                    // date strictly before the start or strictly after the end fails to match.
                    if( (period.getLocalDateFrom() == null || !date.isBefore( period.getLocalDateFrom() )) && (period.getLocalDateTo() == null || !date.isAfter( period.getLocalDateTo() )) )
                    {
                        if( tariffVarValue.getValue() == null && tariffVar.getUpId() > 0 )
                        {
                            // Example: a matching value that is null with upId 5 gives the result
                            // of get(5, date).
                            return get( tariffVar.getUpId(), date );
                        }
                        else
                        {
                            // The period's value becomes the default value of the returned copy,
                            // even when that value is null and upId is not positive.
                            return tariffVar
                                .copyTariffVar()
                                .setDefaultValue( tariffVarValue.getValue() );
                        }
                    }
                }

                // значение по дате не найдено
                if( tariffVar.getDefaultValue() == null && tariffVar.getUpId() > 0 )
                {
                    return get( tariffVar.getUpId(), date );
                }
                else
                {
                    // With no matching period, the variable's own default value is kept.
                    return tariffVar.copyTariffVar();
                }
            }
            else if( tariffVar.getDefaultValue() == null && tariffVar.getUpId() > 0 )
            {
                return get( tariffVar.getUpId(), date );
            }
            else
            {
                return tariffVar.copyTariffVar();
            }
        }
        return null;
    }

    /**
     * Used for event reloads; takes its connection from the ServerContext of the current thread.
     */
    private Map<Integer, TariffVarRuntime> load()
        throws Exception
    {
        ServerContext context = ThreadContext.get( ServerContext.class );

        return load( context.getConnection() );
    }

    private Map<Integer, TariffVarRuntime> load( Connection con )
        throws Exception
    {
        getLogger().info( "Reloading " + TariffVarRuntimeMap.class.getSimpleName() );

        TariffVarDao tariffVarDao = new TariffVarDao( con );

        // Collectors.toMap throws IllegalStateException if two variables share an id.
        Map<Integer, TariffVarRuntime> idMap = tariffVarDao.list().stream()
            .map( tariffVar ->
                new TariffVarRuntime().setTariffVar( tariffVar ) )
            .collect( Collectors.toMap( tariffVarRuntime -> tariffVarRuntime.getTariffVar().getId(), Function.identity() ) );

        // The runtime found for the last variable id is reused until the id changes; values whose
        // variable id has no entry in the map are dropped.
        int tariffVarId = 0;
        TariffVarRuntime tariffVarRuntime = null;

        TariffVarValueDao tariffVarValueDao = new TariffVarValueDao( con );

        for( TariffVarValue tariffVarValue : tariffVarValueDao.list() )
        {
            if( tariffVarValue.getTariffVarId() != tariffVarId )
            {
                tariffVarId = tariffVarValue.getTariffVarId();
                tariffVarRuntime = idMap.get( tariffVarId );
            }

            if( tariffVarRuntime != null )
            {
                // Values are appended in the order list() returns them, and get takes the first
                // match, so that order decides which of any overlapping periods wins.
                tariffVarRuntime.getValues().add( tariffVarValue );
            }
        }

        // The wrapper blocks changes to the map itself; the TariffVarRuntime objects and their
        // value lists can still be changed.
        return Collections.unmodifiableMap( idMap );
    }
}
