/*
 * Stores and edits tariff trees in the database: a tariff_tree row per tree, one
 * module_tariff_tree subtree per module (which may name a parent tree in parent_tree), and
 * mtree_node rows ordered by pos under parent_node. Instance methods run on the caller's
 * connection to create trees, link them to a tariff plan or contract, render them into XML, delete
 * them, and edit nodes. Node edits do not write the modification time directly. They put the
 * subtree id into a static map with a deadline, and one lazily started background thread later
 * writes lm on its own pooled connection, spreading the write down to child trees. Other methods
 * collect modification events and publish a personal-tariff event for contracts.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffTreeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Instances share no state except the static update map and updater thread; only addMTreeItems is
 * synchronized, so an instance used by several threads shares one connection unguarded.
 */
public class TariffTreeBuilder extends BGLogger
{
	/** Связать с тарифным планом */
    public static final int TREE_FOR_TP = 1;
    /** Связать с договором */
    public static final int TREE_FOR_CID = 2;
	
    /**
     * Supplied by the caller and used by every instance query; nothing in this class closes or
     * commits it, so transaction control stays with the caller.
     */
    private Connection con;
    

    
    public TariffTreeBuilder(Connection con)
    {
        this.con = con;
    }

    /**
     * Reads the module's tariff.xml from the classpath, with the module name placed into the
     * resource path, and returns its bytes; any exception while opening or reading is logged and
     * null is returned instead.
     */
    public byte[] getModuleTariffConfig(String module)
    {
    	try (InputStream is = TariffTreeBuilder.class.getResourceAsStream("/ru/seltevo/bgbilling/modules/" + module + "/common/tariff.xml"))
        {
            return Utils.readByBlock(is);
        }
        catch (Exception ex)
        {
            logError("error get module " + module + " tariff xml", ex);
        }

        return null;
    }

    /**
     * Связывает созданное дерево с тарифным планом или с договором
     * 
     * @param id - код тарифного плана ({@link #TREE_FOR_TP}) или код дерева ({@link #TREE_FOR_CID})
     * @param mode - целевой тип привязки {@link #TREE_FOR_TP}, {@link #TREE_FOR_CID}
     * @param param - код дерева ({@link #TREE_FOR_TP}) или код договора ({@link #TREE_FOR_CID})
     * @throws Exception ошибка сохранения в БД
     */
    public void linkTree(int id, int mode, int param) throws Exception
    {
    	String query = null;
    	
    	// For a contract, the rows linking that contract are deleted first, so after the insert
    	// the contract (param) has exactly one linked tree.
    	if(mode == TREE_FOR_CID)
    	{
    		String delQuery = "DELETE FROM contract_tree_link WHERE cid=?";
    		
    		try(PreparedStatement psDel = con.prepareStatement(delQuery))
    		{
    			psDel.setInt(1, param);
    			psDel.executeUpdate();
    		}
			
    		query = "INSERT INTO contract_tree_link ( cid, tree_id ) VALUES ( ?, ? )";
    	}
    	else if(mode == TREE_FOR_TP)
    	{
    		query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
    	}
    	
    	// Both statements bind param first and id second: linkTree(5, TREE_FOR_TP, 12) sets tree
    	// 12 on tariff plan 5, while linkTree(12, TREE_FOR_CID, 7) inserts cid 7 with tree_id 12.
    	try(PreparedStatement ps = con.prepareStatement(query))
    	{
    		ps.setInt(1, param);
    		ps.setInt(2, id);
    		ps.executeUpdate();
    	}
    }
    
    /**
     * Inserts a row with only default column values and returns its generated key through
     * ServerUtils.lastInsertId; the new tree has no module subtrees until createMtree is called.
     */
    public int createTree() throws Exception
    {
        int tree_id = -1;
        String query = "INSERT INTO tariff_tree () VALUES () ";
        try(PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
        {
        	ps.executeUpdate();
        	tree_id = ServerUtils.lastInsertId(ps);
        }
        
        return tree_id;
    }

    /**
	 * Получение данных элементов дерева по коду дерева
     * @param tree    	XML-элемент дерева, в который будут вноситься элементы дерева
     */
    public synchronized boolean addMTreeItems(int treeId, int moduleId, Element tree, boolean editable, int deep)
    {
		// Returns true only when this level has a module subtree; the recursive call's result is
		// ignored, and an exception is logged and leaves false, possibly after some items were
		// already added.
		boolean result = false;
    	
        try
        {
            int mtree = 0;
            int mtreeParent = 0;

            String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
            	ps.setInt(1, moduleId);
            	ps.setInt(2, treeId);
            	try(ResultSet rs = ps.executeQuery())
            	{
            		// Should several rows match, the loop keeps the last one read.
            		while(rs.next())
	                {
	                    mtree = rs.getInt(1);
	                    mtreeParent = rs.getInt(2);
	                }
            	}
            }

            if(mtree > 0)
            {
                // A parent of 0 means no inherited tree. Otherwise the parent's items are appended
                // first, read-only and one level deeper. For example, tree 10 with parent 4 called
                // with deep 0 adds tree 4's items with editable=false and deep=1, then its own
                // items with deep=0.
                if(mtreeParent != 0 )
                    addMTreeItems( mtreeParent, moduleId, tree, false, deep + 1 );

                // Set after the recursion so the outermost tree's subtree id and module overwrite
                // those written by parent levels.
                tree.setAttribute( "id", String.valueOf( mtree ) );
                tree.setAttribute( "moduleId", String.valueOf( moduleId ) );

                // Sorting is by pos over the whole subtree, not per parent, so the parent
                // attribute written below is what carries the hierarchy to the reader of the XML.
                query =
                    "SELECT id, type, parent_node, data" +
                    " FROM mtree_node" +
                    " WHERE mtree_id=?" +
                    " ORDER BY pos";

                try(PreparedStatement ps = con.prepareStatement(query))
                {
                	ps.setInt( 1, mtree );

                	try(ResultSet rs = ps.executeQuery())
                	{
	                	while(rs.next())
	                	{
	                		Element item = XMLUtils.createElement( tree, "item" );
	
	                		item.setAttribute( "id", rs.getString( 1 ) );
	                		item.setAttribute( "type", rs.getString( 2 ) );
	                		item.setAttribute( "parent", rs.getString( 3 ) );
	                		item.setAttribute( "data", rs.getString( 4 ) );
	                        item.setAttribute( "editable", String.valueOf(editable) );
	                        item.setAttribute( "deep", String.valueOf(deep) );
	                	}
                	}
                }
                
                result = true;
            }
        }
        catch( Exception ex )
        {
            logError( "error addMTreeItems", ex );
        }
        
        return result;
    }

    /**
     * Returns a message when another module subtree names this tree as its parent. Otherwise it
     * returns null, both after deletion and after a logged failure. Links in tariff_plan and
     * contract_tree_link are not touched.
     */
    public String deleteTree(int treeId)
    {
        String query = "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
        	ps.setInt(1, treeId);

        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next())
        		{
        			if(rs.getInt(1) > 0)
        				return "У дерева имеются потомки!";
        		}
        	}
        }
        catch(Exception ex)
        {
        	logError(ex);
        }
        
        query = "SELECT id FROM module_tariff_tree WHERE tree_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, treeId);
        	
        	String deleteNodesQuery = "DELETE FROM mtree_node WHERE mtree_id=?";
        	String deleteModuleTreeQuery = "DELETE FROM module_tariff_tree WHERE id=?";
        	String deleteTariffTreeQuery = "DELETE FROM tariff_tree WHERE id=?";
        	
        	// The three delete statements are prepared once and rebound for each module subtree
        	// row.
        	try(PreparedStatement psDeleteNodes = con.prepareStatement(deleteNodesQuery);
        		PreparedStatement psDeleteModuleTree = con.prepareStatement(deleteModuleTreeQuery);
        		PreparedStatement psDeleteTariffTree = con.prepareStatement(deleteTariffTreeQuery))
	        {
	        	// Order within a subtree is nodes, then the module_tariff_tree row; the
	        	// tariff_tree row goes last, after every subtree of the tree is removed.
	        	try(ResultSet rs = ps.executeQuery())
	        	{
		        	while(rs.next())
		            {
		                int mtreeId = rs.getInt(1);

		        		psDeleteNodes.setInt(1, mtreeId);
		        		psDeleteNodes.executeUpdate();
		        		
		        		psDeleteModuleTree.setInt(1, mtreeId);
		        		psDeleteModuleTree.executeUpdate();
		            }
	        	}
	
		        psDeleteTariffTree.setInt(1, treeId);
		        psDeleteTariffTree.executeUpdate();
	        }
    	}
        catch(Exception ex)
        {
        	logError("error delete tariff tree", ex);
        }
        
        return null;        
    }

    /**
     * Returns an empty string when the subtree was deleted or did not exist; otherwise it returns
     * the descendant message or the exception text.
     */
    public String deleteMtree(int treeId, int moduleId)
    {
		StringBuffer report = new StringBuffer();
        try
        {
        	String query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
        	try(PreparedStatement ps1 = con.prepareStatement(query))
        	{
        		ps1.setInt(1, treeId);
        		ps1.setInt(2, moduleId);
        		try(ResultSet rs = ps1.executeQuery())
        		{
        			if(rs.next())
        			{
        				int mtreeId = rs.getInt(1);

        				// Looks for a subtree of the same module that inherits from this tree;
        				// LIMIT 1 suffices because one descendant is enough to refuse.
        				query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=? LIMIT 1";
        	        	try(PreparedStatement ps2 = con.prepareStatement(query))
        	        	{
        	        		ps2.setInt(1, treeId);
        	        		ps2.setInt(2, moduleId);
        	        		try(ResultSet rs2 = ps2.executeQuery())
        	        		{
        	        			// The descendant's tree id is turned into a readable tariff plan
        	        			// or contract reference for the message; deletion happens only
        	        			// when no such tree id is found.
        	        			if(rs2.next() && rs2.getInt(1) > 0)
        	        				report.append("У поддерева имеется потомок: " + getTreeRef( rs2.getInt(1)));
        	        			else
        	        			{
		        					// Nodes are removed before the module subtree row that they
		        					// point to.
		        					query = "DELETE FROM mtree_node WHERE mtree_id=?";
		        					try(PreparedStatement psDel = con.prepareStatement(query))
		        					{
		        						psDel.setInt(1, mtreeId);
		        						psDel.executeUpdate();
		        					}
		        					
		        					query = "DELETE FROM module_tariff_tree WHERE id=?";
		        					try(PreparedStatement psDel = con.prepareStatement(query))
		        					{
		        						psDel.setInt(1, mtreeId);
		        						psDel.executeUpdate();
		        					}
        	        			}
        	        		}
        	        	}
        			}
        		}
        	}
        }

        catch(Exception ex)
        {
        	logError("error deleteMtree treeId=" + treeId + ", moduleId=" + moduleId, ex);
            report.append( ex.getMessage());
        }
        
        return report.toString();
    }
    
    /**
     * True when at least one module subtree exists for this tree and module.
     */
    public boolean checkMtree(int treeId, int moduleId) throws Exception
    {
        boolean result = false;

        String query = "SELECT * FROM module_tariff_tree WHERE tree_id=? AND mid=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
        	ps.setInt(1, treeId);
        	ps.setInt(2, moduleId);
        	
        	result = ps.executeQuery().next();
        }

        return result;
    }

    /**
     * Acts as an upsert. It first re-points the parent of an existing subtree and inserts only
     * when no row was updated, or the update failed. It returns the generated id only after an
     * insert, so createMtree(10, 3, 4) on an existing subtree sets its parent to 4 and returns 0.
     */
    public int createMtree(int treeId, int moduleId, int parentTreeId)
    {
        int mtreeId = 0;
        boolean update = false;
        
        String query = "UPDATE module_tariff_tree SET parent_tree=? WHERE tree_id=? AND mid=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
        	ps.setInt(1, parentTreeId);
        	ps.setInt(2, treeId);
        	ps.setInt(3, moduleId);
        	update = ps.executeUpdate() > 0;
        }
        catch(Exception ex)
        {
        	logError("error createMtree treeId=" + treeId + ", moduleId=" + moduleId + ", parentTreeId=" + parentTreeId, ex);
        }
        
        if(!update)
        {
        	query = "INSERT INTO module_tariff_tree ( tree_id, mid, parent_tree ) VALUES ( ?, ?, ? )";
        	try(PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
	    	{
	        	ps.setInt(1, treeId);
	        	ps.setInt(2, moduleId);
	        	ps.setInt(3, parentTreeId);
	        	ps.executeUpdate();
	        	mtreeId = ServerUtils.lastInsertId(ps);
	    	}
	        catch(Exception ex)
	        {
	        	logError("error createMtree treeId=" + treeId + ", moduleId=" + moduleId + ", parentTreeId=" + parentTreeId, ex);
	        }
        }
        
        return mtreeId;
    }

    /**
     * Appends a new node with empty data as the last child of parent. With no siblings
     * getMaxPosIntNode returns -1, so the first child gets pos 0; with siblings at 0..2 the new
     * one gets 3. Returns -1 when the insert fails.
     */
    public int createMtreeNode(int mtree, int parent, String type)
    {
        int pos = getMaxPosIntNode(parent);
        pos++;
        int result = -1;
        
        String query = "INSERT INTO mtree_node (parent_node, mtree_id, type, pos, data) VALUES (?, ?, ?, ?, '')";        
        try(PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
        {
        	ps.setInt(1, parent);
        	ps.setInt(2, mtree);
        	ps.setString(3, type);
        	ps.setInt(4, pos);
        	ps.executeUpdate();
        	result = ServerUtils.lastInsertId(ps);
        	// Scheduled only after a successful insert, so a failed insert leaves the subtree's lm
        	// untouched.
        	updateMTreeModifTime(mtree);
        }
        catch(Exception ex)
        {
        	logError("error createMtreeNode mtree=" + mtree + ", parent=" + parent + ", type=" + type, ex);
        }
        
        return result;
    }

    public void updateMtreeNode(int id, String data) throws Exception
    {
        String query = "UPDATE mtree_node SET data=? WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
        	ps.setString(1, data);
        	ps.setInt(2, id);
        	ps.executeUpdate();
        	// The node's subtree id is looked up after the update; for an unknown node id it is
        	// -1, which the updater later finds no row for.
        	updateMTreeModifTime(getMtreeIdForNode(id));
        }
    }

    /**
     * Deletes a node and its descendants depth-first, children before the parent row.
     */
    public void deleteMtreeNode(int code) throws Exception
    {
    	// Scheduled first, while the node row still exists; after the delete, getMtreeIdForNode
    	// could no longer find the subtree.
    	updateMTreeModifTime(getMtreeIdForNode(code));

        String query = "SELECT id FROM mtree_node WHERE parent_node=?";
        try(PreparedStatement ps = con.prepareStatement(query))
		{
        	ps.setInt(1, code);
        	try(ResultSet rs = ps.executeQuery())
        	{
				while(rs.next())
				{
				    deleteMtreeNode(rs.getInt(1));
				}
        	}
		}
        query = "DELETE FROM mtree_node WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
		{
        	ps.setInt(1, code);
        	ps.executeUpdate();
		}
    }
    
    /**
     * Guards the lazy creation so that at most one updater thread is started per class loader.
     */
    private static final Object CREATE_UPDATER_MUTEX = new Object();
    /**
     * Volatile so the null check under the mutex sees a thread created by another caller; it is
     * assigned once and never cleared.
     */
    private static volatile Thread updaterThread = null;

    /**
     * Maps a module subtree id to the time in milliseconds after which its lm should be written. A
     * later put overwrites the deadline, so repeated edits to one subtree push the single write
     * back instead of queueing several.
     */
    private static Map<Integer, Long> treeUpdateTime = new ConcurrentHashMap<Integer, Long>();

    /**
     * Called on every scheduled update; after the first call it only takes the lock and sees the
     * thread already set.
     */
    private static void createUpdaterThread()
    {
        synchronized (CREATE_UPDATER_MUTEX)
        {
            if (updaterThread == null)
            {
                updaterThread = new Thread()
                {
                    static final Logger logger = LoggerFactory.getLogger( "TariffTreeBuilderUpdaterThread" );

                    public void run()
                    {
                        // Every CHECK_INTERVAL the loop writes and removes each entry whose
                        // deadline has passed. With an edit at t=0 the deadline is 8000; a scan at
                        // 7000 skips it and the next one at 16000 writes it, so a write lands
                        // between 8 and about 17 seconds after the last edit.
                        while(true)
                        {
                            try
                            {
                                long current = System.currentTimeMillis();

                                // The ConcurrentHashMap iterator tolerates puts and removes during
                                // the scan; entries added meanwhile may or may not be seen until
                                // the next pass.
                                for(Map.Entry<Integer, Long> me : treeUpdateTime.entrySet())
                                {
                                    if (me.getValue() < current)
                                    {
                                        // Each due entry gets its own pooled connection, released
                                        // in the finally block even if the write throws.
                                        Connection con = Setup.getSetup().getDBConnectionFromPool();
                                        try
                                        {
                                            int mtreeId = me.getKey();
                                            if (logger.isDebugEnabled())
                                                logger.debug("Update modif time for mtree: " + mtreeId);
                                            updateMTreeModifTimeInBase( con, mtreeId, logger );
                                            // The key is removed only after the write attempt;
                                            // updateMTreeModifTimeInBase logs its own errors, so a
                                            // failed write still removes the entry.
                                            treeUpdateTime.remove(mtreeId);
                                        }
                                        finally
                                        {
                                            ServerUtils.closeConnection( con );
                                        }
                                    }
                                }
                                sleep(CHECK_INTERVAL);
                            }
                            catch(Exception ex)
                            {
                                logger.error(ex.getMessage(), ex);
                                // without this pause a lasting error (no pool) spins the loop
                                try { sleep(CHECK_INTERVAL); } catch(InterruptedException ie) { return; }
                            }
                        }
                    }
                };
                updaterThread.start();
            }
        }
    }

    /**
     * Resolves the tree and module of a subtree id before the recursive write; an unknown id, such
     * as -1, does nothing.
     */
    private static void updateMTreeModifTimeInBase(Connection con, int mtree_id, Logger logger)
    {
        try
        {
            String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, mtree_id);
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                    {
                        int tree_id = rs.getInt(1);
                        int moduleId = rs.getInt(2);
                        updateMTreeModifTime(con, mtree_id, tree_id, moduleId, logger);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logger.error("error updateMTreeModifTimeInBase mtree_id=" + mtree_id, ex);
        }
    }

    /**
     * Delay after the most recent edit before lm is written.
     */
    private static final long UPDATE_TIMEOUT = 8000; /* max-timeout for updating modif time */

    /**
     * Pause between scans of treeUpdateTime, also used after an error.
     */
    private static final long CHECK_INTERVAL = 9000; /* check interval of treeUpdateTime map */

    /**
     * Sets lm to the current time and then repeats for descendants. It visits child tariff trees
     * (tariff_tree.parent_tree) through their subtree of the same module, then module subtrees of
     * any module whose parent_tree is this tree. A descendant reachable both ways is written
     * twice. An exception stops the rest of the current level and is logged.
     */
    private static void updateMTreeModifTime(Connection con, int mtree_id, int tree_id, int moduleId, Logger logger)
    {
        try
        {
            String query = "UPDATE module_tariff_tree SET lm=? WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                // lm holds epoch milliseconds, the same unit getLastModificationTimeForTree
                // returns.
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, mtree_id);
                ps.executeUpdate();
            }

            query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, tree_id);
                try(ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        int child_tree_id = rs.getInt(1);

                        query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
                        try(PreparedStatement ps2 = con.prepareStatement(query))
                        {
                            ps2.setInt(1, child_tree_id);
                            ps2.setInt(2, moduleId);
                            try(ResultSet rsMtreeData = ps2.executeQuery())
                            {
                                if (rsMtreeData.next())
                                {
                                    int child_mtree_id = rsMtreeData.getInt(1);
                                    updateMTreeModifTime(con, child_mtree_id, child_tree_id, moduleId, logger);
                                }
                            }
                        }
                    }
                }
            }

            // Here parent_tree holds a tariff tree id, matching what createMtree stores and what
            // addMTreeItems follows.
            query = "SELECT id, tree_id, mid FROM module_tariff_tree WHERE parent_tree=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, tree_id);
                try(ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        int childMtreeId = rs.getInt(1);
                        int childTreeId = rs.getInt(2);
                        int childMid = rs.getInt(3);
                        updateMTreeModifTime(con, childMtreeId, childTreeId, childMid, logger);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logger.error("error updateMTreeModifTime mtree_id=" + mtree_id + ", tree_id=" + tree_id + ", mid=" + moduleId, ex);
        }
    }

    /**
     * Returns 0 when the tree has no parent or does not exist.
     */
    public int getParentTreeId(int treeId) throws SQLException
    {
		int parentTreeId = 0;
        String query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
		{
        	ps.setInt(1, treeId);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next())
        			parentTreeId = rs.getInt(1);
        	}
		}
        return parentTreeId;
    }

    /**
     * Ensures the updater thread exists and sets the deadline to now plus UPDATE_TIMEOUT, e.g. an
     * edit at 1,000,000 ms becomes due at 1,008,000 ms.
     */
    private void updateMTreeModifTime(int mtree_id)
    {
        createUpdaterThread();
        if(getLogger().isDebugEnabled())
            getLogger().debug("Set mtree: " + mtree_id + " on update.");
        treeUpdateTime.put(mtree_id, System.currentTimeMillis() + UPDATE_TIMEOUT);
    }

    /**
    * Получение списка событий для обновления дерева по коду
    * @param mtreeId    	код дерева
    * @param userId     код дейстующего пользователя
    * @param events список, в который добавляются события
    * @throws BGException
    */
    public void getMtreeModifiedEvents(int mtreeId, int userId, List<TariffTreeModifiedEvent> events) throws BGException
    {
        // An unknown subtree leaves the list unchanged; SQL errors are wrapped in BGException.
        String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
        try
        {
	        try(PreparedStatement ps = con.prepareStatement(query))
	        {
	        	ps.setInt(1, mtreeId);
	        	try(ResultSet rs = ps.executeQuery())
	        	{
	        		if(rs.next())
	        		{
	        			int treeId = rs.getInt(1);
	        			int moduleId = rs.getInt(2);
	        			// The subtree itself comes first, followed by its same-module descendants
	        			// in depth-first order.
	        			events.add( new TariffTreeModifiedEvent( moduleId, treeId, userId ));
	        			getMtreeModifiedEvents(treeId, moduleId, userId, events);
	        		}
	        	}
	        }
        }
        catch(SQLException ex)
        {
        	throw new BGException(ex);
        }
    }

    /**
     * For each subtree of the same module that names parentTreeId as its parent, it adds an event
     * and then recurses into that tree's own children before the next sibling.
     */
    private void getMtreeModifiedEvents(int parentTreeId, int moduleId, int userId, List<TariffTreeModifiedEvent> events) throws BGException
    {
        String query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=?";
        try
        {
	        try(PreparedStatement ps = con.prepareStatement(query))
	        {
	        	ps.setInt(1, parentTreeId);
	        	ps.setInt(2, moduleId);
	        	try(ResultSet rs = ps.executeQuery())
	        	{
	        		while (rs.next())
	        		{
	        			int treeId = rs.getInt(1);
	        			events.add(new TariffTreeModifiedEvent(moduleId, treeId, userId));
	        			getMtreeModifiedEvents(treeId, moduleId, userId, events);
	        		}
	        	}
	        }
        }
        catch(SQLException e)
        {
        	throw new BGException(e);
        }
    }

    /**
     * Returns -1 when the node does not exist or the query fails; the exception is printed, not
     * logged.
     */
    private int getMtreeIdForNode(int node_id)
    {
    	int result = -1;
    	
        String query = "SELECT mtree_id FROM mtree_node WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, node_id);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next())
        			result = rs.getInt(1);
        	}
    	}
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Получение даты последнего обновления дерева
     * @param treeId    	код дерева
     * @param moduleId     код модуля
     */
    public long getLastModificationTimeForTree(int treeId, int moduleId)
    {
        long result = 0;
        
        try
	    {
	        String query = "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
	        try(PreparedStatement ps = con.prepareStatement(query))
	        {
	        	ps.setInt(1, moduleId);
	        	ps.setInt(2, treeId);
	        	try(ResultSet rs = ps.executeQuery())
	        	{
	        		if(rs.next())
	        		{
	        			int mtree_id = rs.getInt(1);
	        			query = "SELECT lm FROM module_tariff_tree WHERE id=?";
	        			try(PreparedStatement ps2 = con.prepareStatement(query))
	        	        {
	        	        	ps2.setInt(1, mtree_id);
	        	        	try(ResultSet rs2 = ps2.executeQuery())
	        	        	{
	        	        		if(rs2.next())
	        	        			result = rs2.getLong(1);
	        	        	}
	        	        }
	        		}
	        	}
	        }
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
        
        return result;
    }
    
    /**
     * Writes pos as given without checking siblings; checkOrderChildren and fixOrder detect and
     * repair duplicates. The owning subtree is then scheduled for an lm update.
     */
    public void setNodePos(int code, int pos) throws Exception
    {
        String query = "UPDATE mtree_node SET pos=? WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, pos);
        	ps.setInt(2, code);
        	ps.executeUpdate();
        	updateMTreeModifTime(getMtreeIdForNode(code));
    	}
    }
    
    /**
     * Returns -1 for an unknown node, a NULL pos, or a failed query.
     */
    public int getNodePos(int code)
    {
    	int result = -1;
    	
        String query = "SELECT pos FROM mtree_node WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, code);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next() && rs.getObject(1) != null)
        			result = rs.getInt(1);
        	}
    	}
        catch(Exception ex)
        {
        	logError("error get node pos code=" + code, ex);
        }
        
        return result;
    }
    
    /**
     * Returns -1 when the parent has no children, because MAX gives NULL, so callers that add 1
     * start at 0. The query has no mtree filter, so it counts children of that parent id in every
     * module subtree.
     */
    private int getMaxPosIntNode(int code)
    {
    	int result = -1;
    	
        String query = "SELECT MAX(pos) FROM mtree_node WHERE parent_node=?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, code);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next() && rs.getObject(1) != null)
        			result = rs.getInt(1);
        	}
    	}
	    catch(Exception ex)
        {
        	logError("error get max pos int node code=" + code, ex);
        }
        
        return result;
    }
    
    /**
     * Moves the node to the end of the new parent's children; the former siblings keep their
     * positions, gap included. No lm update is scheduled here.
     */
    public void changeParent(int id,int new_parent)
    {
    	try
    	{
	        int pos = getMaxPosIntNode(new_parent);
	        String query = "UPDATE mtree_node SET parent_node=?, pos=? WHERE id=?";  
	        try(PreparedStatement ps = con.prepareStatement(query))
	    	{
	        	ps.setInt(1, new_parent);
	        	pos++;
	        	ps.setInt(2, pos);
	        	ps.setInt(3, id);
	        	ps.executeUpdate();
	    	}
    	}
        catch(Exception ex)
        {
        	logError("error change parent id=" + id, ex);
        }
    }

    /**
     * Copies a single node, not its children, as the last child of parent_id, keeping the source's
     * subtree, type and data. Returns the new id, or -1 when the source is missing or an error
     * occurs.
     */
    public int cloneNode(int id, int parent_id)
    {
		int	result = -1;
    	
        try
        {
            String query = "SELECT mtree_id, type, data, pos FROM mtree_node WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query))
        	{
            	ps.setInt(1, id);
            	try(ResultSet rs = ps.executeQuery())
            	{
	                // Computed before the source row is read and used only if it exists; the
	                // source's own pos is not copied.
	                int pos = getMaxPosIntNode(parent_id);
	                if(rs.next())
	                {
	                	query = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
	                	try(PreparedStatement psInsert = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
	                	{
		                	psInsert.setInt( 1, parent_id );
		                	psInsert.setInt( 2, rs.getInt( "mtree_id" ));
		                	psInsert.setString( 3, rs.getString( "type" ));
		                	psInsert.setString( 4, rs.getString( "data" ));
		                	pos++;
		                	psInsert.setInt( 5, pos );
		                    psInsert.executeUpdate();
		                    result = ServerUtils.lastInsertId(psInsert);
	                	}
	                }
            	}
        	}
        }
       catch(Exception ex)
       {
    	   logError("error clone node id=" + id, ex);
       }
        return result;
    }

    /**
     * Sorted positions are compared pairwise, so true means no two siblings share a pos. For
     * example, 0,1,1 gives false, while zero or one child gives true. treeId is matched against
     * mtree_id, a module subtree id.
     */
    public boolean checkOrderChildren(int parentId, int treeId) throws BGException
    {
        String query = "SELECT pos, mtree_id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
        try
        {
        	try(PreparedStatement ps = con.prepareStatement(query))
            {
        		ps.setInt(1, parentId);
        		ps.setInt(2, treeId);
        		try(ResultSet rs = ps.executeQuery())
        		{
        			int previous = 0;
        			if(rs.next())
        			{
        				previous = rs.getInt(1);
        				while(rs.next())
        				{
        					if(previous == rs.getInt(1))
        						return false;
        					previous = rs.getInt(1);
        				}
        				return true;
        			}
        			else
        				return true;
        		}
        	}
        }
        catch(Exception ex)
        {
        	throw new BGException();
        }
    }

    /**
     * Renumbers the children 0, 1, 2, … in their current pos order; positions 0,1,1,5 become
     * 0,1,2,3. Each setNodePos schedules an lm update, and any failure is rethrown as BGException
     * without cause.
     */
    public void fixOrder(int parentId, int treeId) throws BGException
    {
        String query = "SELECT id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
        try
        {
        	try(PreparedStatement ps = con.prepareStatement(query))
            {
        		ps.setInt(1, parentId);
        		ps.setInt(2, treeId);
        		try(ResultSet rs = ps.executeQuery())
        		{
        			int pos = 0;
        			while(rs.next())
        			{
        				setNodePos(rs.getInt(1), pos++);
        			}
        		}
        	}
        }
        catch(Exception ex)
        {
        	throw new BGException();
        }
    }

    /**
     * Compares the subtrees of the two nodes; two unknown nodes both resolve to -1 and so count as
     * the same tree.
     */
    public boolean checkOneTree(int node1, int node2) throws BGException
    {
        try
        {
            if(getMtreeIdForNode(node1) == getMtreeIdForNode(node2))
                	return true;
            return false;
        }
        catch(Exception ex)
        {
        	throw new BGException();
        }
    }

    /**
     * Prefers the first tariff plan that uses the tree, then the first contract link, and returns
     * an empty string when neither exists.
     */
    public String getTreeRef(int tree_id) throws SQLException
    {
        String ref = "";
        
        String query = "SELECT title FROM tariff_plan WHERE tree_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
        	ps.setInt(1, tree_id);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next())
        			ref = "Тарифный план '" + rs.getString(1) + "'";
        	}
        }
        
        if(ref.isEmpty())
        {
            query = "SELECT t1.title, t2.title FROM contract AS t1, contract_tree_link AS t2 WHERE t2.tree_id=? AND t2.cid=t1.id";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
            	ps.setInt(1, tree_id);
            	try(ResultSet rs = ps.executeQuery())
            	{
            		if(rs.next())
            			ref = "Тариф '" + rs.getString(2) + "' для договора '" + rs.getString(1) + "'";
            	}
            }
        }

        return ref;
    }
    
    /**
     * The LEFT JOINs keep the node row even without a contract link, and then the NULL cid reads
     * as 0; -1 means the node was not found or the query failed.
     */
    public int getCidForNode(int nodeId)
    {
    	int result = -1;
    	
        String query =
            "SELECT contract_tree_link.cid " +
                "FROM mtree_node " +
                "LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id " +
                "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id " +
                "WHERE mtree_node.id =?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, nodeId);
        	try(ResultSet rs = ps.executeQuery())
        	{
        		if(rs.next())
        			result = rs.getInt(1);
        	}
    	}
        catch(Exception ex)
        {
        	logError("error get cid for node nodeId=" + nodeId, ex);
        }
        
        return result;
    }

    /**
     * Same rule as getCidForNode, starting from a module subtree: 0 when its tree is not linked to
     * a contract, -1 when the subtree is missing or the query fails.
     */
    public int getCidForMTree(int mTreeId)
    {
    	int result = -1;
    	
        String query =
            "SELECT contract_tree_link.cid " +
                "FROM module_tariff_tree " +
                "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id " +
                "WHERE module_tariff_tree.id =?";
        try(PreparedStatement ps = con.prepareStatement(query))
    	{
        	ps.setInt(1, mTreeId);
        	try(ResultSet rs = ps.executeQuery())
        	{
	        	if( rs.next() )
					result = rs.getInt(1);
        	}
    	}
        catch(Exception ex)
        {
        	logError( "error get cid for MTree mTreeId=" + mTreeId, ex);
        }
        
        return result;
    }

    /**
     *  Создание события изменения тарифного дерева для клиента(ов)
     *
     * @param userId - id пользователя, от чьего имени идет публикация события
     * @param nodeId - id узла, если изменение вызвано затрагиванием узла
     * @param mTreeId - id тарифного дерева прикладного модуля, если событие затрагивает дерево прикл. модуля
     * @param treeId - id тарифного дерева, если событие затрагивает дерево клиента. Договора или тарифного плана
     * @param context - контекст публикации события
     */
    public void createPersonalTariffTreeUpdateEvent(int userId, int nodeId, int mTreeId, int treeId, ServerContext context ) throws SQLException, BGException
    {
        int contractId = 0;
        int personalTariffId = 0;

        if(nodeId != -1)
        {
            String query =
                "SELECT contract_tree_link.id, contract_tree_link.cid " +
                    "FROM mtree_node " +
                    "LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id " +
                    "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id " +
                    "WHERE mtree_node.id =?";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, nodeId);
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                    {
                        personalTariffId = rs.getInt(1);
                        contractId = rs.getInt(2);
                    }
                }
            }
        }
        else if(mTreeId != -1)
        {
            String query =
                "SELECT contract_tree_link.id, contract_tree_link.cid " +
                    "FROM module_tariff_tree " +
                    "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id " +
                    "WHERE module_tariff_tree.id =?";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, mTreeId);
                try(ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        personalTariffId = rs.getInt(1);
                        contractId = rs.getInt(2);
                    }
                }
            }
        }
        else if(treeId!= -1)
        {
            String query = "SELECT contract_tree_link.id, contract_tree_link.cid " +
                "FROM contract_tree_link " +
                "WHERE contract_tree_link.tree_id =?";

            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, treeId);
                try(ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        personalTariffId = rs.getInt(1);
                        contractId = rs.getInt(2);
                    }
                }
            }
        }
        // A tree used only by a tariff plan leaves both ids at 0 (NULL through the LEFT JOIN, or
        // no row), so no event is published. Otherwise the event is queued to go out after the
        // transaction commits.
        if(personalTariffId!= 0 && contractId != 0)
        {
            context.publishAfterCommit(new PersonalTariffTreeUpdateEvent(userId, contractId, personalTariffId));
        }
    }
}
