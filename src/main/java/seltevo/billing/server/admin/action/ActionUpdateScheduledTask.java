/*
 * Creates or updates a scheduled task from request parameters, then tells the scheduler to reload.
 * Each schedule field arrives as a list, converted by Utils.toList and packed into a long by
 * Utils.packValues; the class name is resolved to a scheduled_class id, and saveScheduledTask
 * writes all fields with an INSERT for id "new" or an UPDATE otherwise. A ScheduledTaskReloadEvent
 * is published through EventProcessor once the write returns.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionUpdateScheduledTask
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String id = getParameter( "id" );        
        if (id != null)
        {
            // Minute and hour pack with base 0, while day of month, day of week and month pack
            // with base 1; ActionShowScheduledTask unpacks with the same bases, so both must
            // change together.
            long min = Utils.packValues( Utils.toList(getParameter( "min" )), 0 );
            long hh = Utils.packValues( Utils.toList(getParameter( "hh" )), 0 );
            long dm = Utils.packValues( Utils.toList(getParameter( "dm" )), 1 );
            long dw = Utils.packValues( Utils.toList(getParameter( "dw" )), 1 );
            long mm = Utils.packValues( Utils.toList(getParameter( "mm" )), 1 );
            
            Date date1 = TimeUtils.convertDateToSqlDate( getDateParameter( "date1" ));
            Date date2 = TimeUtils.convertDateToSqlDate( getDateParameter( "date2" ));
            
            // The class_id parameter carries a class name; it is stored as given and also resolved
            // to a numeric id.
            String clazz = getParameter( "class_id", null );
            String comment = getParameter( "comment", "" );
            int status = getIntParameter( "status", 0 );
            int prior = getIntParameter( "prior", 1 );
            String params = getParameter( "params", "" );
            String moduleId = getParameter( "module_id", null );
            
            // A class name with no scheduled_class row gives id 0, and the task is still saved
            // with the name alone.
            int classId = getClassId( clazz );
            
            saveScheduledTask( id, min, hh, dm, dw, mm, date1, date2, status, classId, clazz, moduleId, prior, comment, params );
            EventProcessor.getInstance().publish( new ScheduledTaskReloadEvent() );
        }
    }
    
    private int getClassId(String clazz)
        throws SQLException
    {
        int id = 0;
        
        String query = "SELECT id FROM scheduled_class WHERE class=?";
        try( PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setString( 1, clazz );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                    id = rs.getInt( "id" );
            }
        }
        
        return id;
    }
    
    /**
     * Both statements bind the same fourteen columns in the same order, and only the update adds
     * the task id as the fifteenth parameter, so a new column must go into both strings and the
     * bindings together.
     */
    private void saveScheduledTask(String id, long min, long hh, long dm, long dw, long mm, Date date1, Date date2, int status, int classId, String clazz, String moduleId, int prior, String comment, String params) 
        throws SQLException
    {
        String query;
        if( "new".equals( id ) )
            query = "INSERT INTO scheduled_tasks ( mm, dm, dw, hh, min, date1, date2, status, class_id, class, module_id, prior, comment, params ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        else
            query = "UPDATE scheduled_tasks set mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, class_id=?, class=?, module_id=?, prior=?, comment=?, params=? WHERE id=?";        
        
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setLong( 1, mm );
            ps.setLong( 2, dm );
            ps.setLong( 3, dw );
            ps.setLong( 4, hh );
            ps.setLong( 5, min );
            ps.setDate( 6, date1 );
            ps.setDate( 7, date2 );
            ps.setInt( 8, status );
            ps.setInt( 9, classId );
            ps.setString( 10, clazz );
            ps.setString( 11, moduleId );
            ps.setInt( 12, prior );
            ps.setString( 13, comment );
            ps.setString( 14, params );
            
            // Any id other than "new" is bound as a string into WHERE id=?, so an unknown id
            // updates no rows and raises no error.
            if( !"new".equals( id ) )
                ps.setString( 15, id );
            
            ps.executeUpdate();
        }
    }
}
