/*
 * Reads and writes plugin records over a JDBC connection supplied by the caller. Rows of
 * installed_modules with type 'plugin' map to PluginItem objects, and each plugin's configuration
 * text is kept apart in plugin_config, keyed by pid. Both read methods share getFromRS as their
 * row mapper, so their SELECT lists must keep the id, title, name and enabled columns. The
 * connection is neither opened nor closed here: each method closes only its own statements and
 * wraps any SQLException in BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;

public class PlugincfgDao {
    
    private Connection con;
    
    public PlugincfgDao( Connection con ) {
    
        this.con = con;
    }
    
    /**
     * Returns an empty list when there are no plugin rows; the order is whatever the database
     * gives, since the query has no ORDER BY.
     */
    public List<PluginItem> getPlugins() throws BGException {
        
        String query = "SELECT t1.id, t1.title, t1.name, t1.enabled FROM installed_modules as t1 WHERE type='plugin'";
        try( PreparedStatement ps = con.prepareStatement( query );  ResultSet rs = ps.executeQuery();  ){
            List<PluginItem> list = new ArrayList<PluginItem>(); 
            while( rs.next() ){                
                list.add( getFromRS( rs ) );
            }
            return list;
        } catch (SQLException e) { throw new BGException( e ); }
    }
 
    /**
     * Reads columns by label, so the t1-qualified columns resolve by their plain names; enabled
     * goes through getBoolean, so a stored 0 becomes false and any other number true.
     */
    protected PluginItem getFromRS( ResultSet rs) throws SQLException, BGException {
         
        PluginItem pi = new PluginItem();
        pi.setId( rs.getInt( "id") ); 
        pi.setName( rs.getString("name") );
        pi.setTitle(rs.getString( "title") );
        pi.setEnabled( rs.getBoolean( "enabled") );
        return pi;
    }
    
    public PluginItem getPlugin( int id ) throws BGException {
        
        try {
            String query = "SELECT t1.id, t1.title, t1.name, t1.enabled FROM installed_modules as t1 WHERE t1.id = ? AND t1.type='plugin'";
            PluginItem pi;
            try( PreparedStatement ps = con.prepareStatement(query) ){            
                ps.setInt(1,  id );
                try( ResultSet rs = ps.executeQuery()) {                    
                    // The item is created before the row check, so an unknown id, or an id whose
                    // type is not 'plugin', yields an empty PluginItem instead of null, and the
                    // config lookup below still runs for that id.
                    pi = new PluginItem();
                    if ( rs.next() ) {
                        pi = getFromRS(rs);
                    } 
                }
            }
            
            // Config comes from a second query; when plugin_config has no row for the id, config
            // keeps PluginItem's default.
            query = "SELECT config FROM plugin_config WHERE pid=?";            
            try( PreparedStatement ps = con.prepareStatement(query) ){
                ps.setInt(1,  id);
                try( ResultSet rs = ps.executeQuery()){
                    if ( rs.next() ) {
                        pi.setConfig(rs.getString(1));
                    }
                }
            }
            return pi;
        } catch (SQLException e) { throw new BGException( e ); }
    }
    
    public void updateEnable( int id, boolean enable) throws BGException {            
        
       // Matches by id alone, with no type filter, and changes nothing if no row has that id.
       String query = "UPDATE installed_modules SET enabled=? WHERE id=?";
       try( PreparedStatement ps = con.prepareStatement(query) ){
          ps.setBoolean( 1, enable );
          ps.setInt( 2, id);
          ps.executeUpdate();
       } catch (SQLException e) { throw new BGException( e ); }
    }
    
    public void updatePluginConfig( int id, String config ) throws BGException {        
        
        // Upsert that binds id first and config second, so it depends on plugin_config's column
        // order; config is bound twice, once for the insert and once for the update branch.
        String query = "INSERT INTO plugin_config VALUES( ?, ? ) ON DUPLICATE KEY UPDATE config=?";
        
        try( PreparedStatement ps = con.prepareStatement( query )) {           
            
            ps.setInt( 1,  id );
            ps.setString( 2,  config);
            ps.setString( 3,  config);
            ps.executeUpdate();
        } catch (SQLException e) { throw new BGException( e );}
    }
    
}
