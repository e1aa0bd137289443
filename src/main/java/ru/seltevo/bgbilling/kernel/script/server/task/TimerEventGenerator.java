/*
 * Publishes one TimerEvent for each contract active on the task's operating date, tagging each
 * with the configured positive flag. The set of contracts can be narrowed by contract ids (cids)
 * and by group ids (gids). executeTask builds the SQL from these settings, runs it on a pooled
 * slave connection and hands every event to the EventProcessor singleton.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.TimerEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Задача генерации событий по таймеру.
 */
public class TimerEventGenerator
       extends TaskBase
{
    private int flag = 0;
    private String cids;
    private String gids;

    @Override
	public String getDescription()
    {
        // Before initTask has run, cids and gids are still null and appear as the text null.
        return defaultDescription + "Задача генерации событий по таймеру. Коды договоров: "+cids+". Группы договоров: "+gids+". Флаг: "+flag+".";
    }

    @Override
    protected boolean initTask()
    {
        // A missing flag defaults to -1, so an absent key, 0 and any negative value all stop
        // initialisation.
        flag = taskSetup.getInt( "flag", -1);
        if( flag <=0 ) {
            getLogger().error( "Param flag not defined!");
            return false;
        }

        cids = taskSetup.get( "cids", null);
        gids = taskSetup.get( "gids", null);

        return true;
    }

    @Override
    protected void executeTask()
    {
        final Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try {
            // A contract counts as active when each bound is either open (null) or holds: date1 is
            // not after the operating date and date2 is not before it.
            String query = "SELECT id FROM contract WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

            if( Utils.notBlankString(cids) ) {
                // Ids are parsed to integers and joined again, so only numbers reach the IN list.
                final List<Integer> contractIds = Utils.toIntegerList( cids);
                query += " AND id IN  ("+contractIds.stream().map( String::valueOf).collect( Collectors.joining( ","))+")";
            }
            if( Utils.notBlankString( gids)) {
                // Each group adds a bit test that requires all bits of gid to be set in gr, and
                // the tests are joined by OR. The closing 0=1 is false and only absorbs the
                // trailing OR. For gids 4, 8 this appends AND ( gr&4=4 OR gr&8=8 OR 0=1 ).
                query += " AND (";
                for( String gidValue : gids.split( ",")) {
                    final long gid = Long.parseLong( gidValue.trim());
                    query += " gr&"+gid+"="+gid+" OR";
                }
                query += " 0=1 )";
            }

            try( PreparedStatement ps = conSlave.prepareStatement( query)) {
                // Both placeholders get the same operating date.
                ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( this.getOperatingTime()));
                ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( this.getOperatingTime()));

                try( ResultSet rs = ps.executeQuery()) {
                    while( rs.next()) {
                        final TimerEvent event = new TimerEvent( rs.getInt( 1), flag);
                        EventProcessor.getInstance().publish(event);
                    }
                }
            }

        } catch( Exception ex) {
            // Any failure, including a non-numeric group id, is only logged. Events already
            // published before the failure stay published.
            logError( ex);
        } finally {
            // The pooled connection is closed in every case.
            ServerUtils.closeConnection(conSlave);
        }

    }
}
