package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Правила смены статуса абонентом из личного кабинета:
 * web.status.change.statuses - статусы, между которыми разрешена смена (по умолчанию Активен и Приостановлен);
 * web.status.change.from.days - через сколько дней от текущего можно назначить смену;
 * web.status.change.&lt;статус&gt;.from.days - то же для договора в данном статусе.
 */
public class WebStatusChangeRules
{
    private final Set<Integer> changeableStatusIds;
    private final ParameterMap setup;

    public WebStatusChangeRules( ParameterMap setup )
    {
        this.setup = setup;
        // The changeable statuses are read once here; the day offsets are read from setup on each
        // call.
        this.changeableStatusIds = Utils.toIntegerSet( setup.get( "web.status.change.statuses", "0,4" ) );
    }

    public Set<Integer> getChangeableStatusIds()
    {
        return changeableStatusIds;
    }

    /**
     * Смена разрешена, если оба статуса входят в разрешённые и различаются.
     */
    public boolean isStatusChangeAllow( int currentStatus, int newStatus )
    {
        // Keeping the same status is never allowed, even for a changeable one.
        return currentStatus != newStatus && changeableStatusIds.contains( currentStatus ) && changeableStatusIds.contains( newStatus );
    }

    /**
     * Первая дата, с которой можно сменить статус договора, находящегося в статусе currentStatus;
     * null, если из этого статуса смена запрещена.
     */
    public Date getFromStatusChangeDate( int currentStatus )
    {
        if( !changeableStatusIds.contains( currentStatus ) )
        {
            return null;
        }
        // The per-status key wins over the general one, and 0 means today. With
        // web.status.change.4.from.days=3 and now 10.03 14:25, the result is 13.03 00:00.
        int days = setup.getInt( "web.status.change." + currentStatus + ".from.days", setup.getInt( "web.status.change.from.days", 0 ) );
        // Midnight in the JVM default time zone. Adding to DAY_OF_YEAR rolls over into the next
        // year.
        Calendar result = new GregorianCalendar();
        result.set( Calendar.HOUR_OF_DAY, 0 );
        result.set( Calendar.MINUTE, 0 );
        result.set( Calendar.SECOND, 0 );
        result.set( Calendar.MILLISECOND, 0 );
        result.add( Calendar.DAY_OF_YEAR, days );
        return result.getTime();
    }
}
