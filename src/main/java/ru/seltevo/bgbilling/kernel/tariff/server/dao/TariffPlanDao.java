/*
 * Reads and writes tariff plan rows and copies a plan together with its tariff tree, its module
 * trees and their nodes. Lookups return plans sorted by title; getFromRS turns a row into a
 * TariffPlan and updateImpl writes one back, so the two must agree on how title_web and actual are
 * stored. A copy runs in a fixed order: the plan row, then a new top-level tree, then each module
 * tree and its nodes, with insertNodeCopy placing parent nodes before their children. The search
 * and count methods build SQL from optional filters, and the count method fills one
 * TariffPlanCounts per plan over three queries.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class TariffPlanDao extends AbstractDirectoryIdDao<TariffPlan> {
	public TariffPlanDao(Connection con) {
		super(con, "tariff_plan", 0);
	}

	/**
	 * Takes every plan from list(), sorted by title, and keys it by id.
	 */
	public Map<Integer, TariffPlan> getTariffPlanMap() throws BGException {
		return Id.newMap(list());
	}

	/**
	 * Passes no filter to the base class and sorts by title.
	 */
	public List<TariffPlan> list() throws BGException {
		return super.list(null, "title");
	}
	
	/**
	 * Возвращает список тарифных планов, отсортированных по имени
	 */
	@Deprecated
	public List<TariffPlan> getTariffPlanList(List<Integer> tpIdList) throws BGException {
		return list(tpIdList);
	}
	
	/**
	 * Возвращает список тарифных планов, отсортированных по имени
	 */
	public List<TariffPlan> list(List<Integer> tpIdList) throws BGException {
		// A null or empty id list returns an empty list without touching the database.
		List<TariffPlan> ret = new ArrayList<>();
		if( tpIdList != null && !tpIdList.isEmpty() ){
			// The ids are joined into the IN clause, so the result holds only plans that exist,
			// sorted by title rather than in the order of the input.
			String query = "SELECT * FROM tariff_plan WHERE id IN ( "+Utils.toString( tpIdList )+" ) ORDER BY title";
			try( Statement st = con.createStatement() ) {
				try( ResultSet rs = st.executeQuery( query ) ){
					while( rs.next() ) {
						ret.add( getFromRS( rs ) );
					}
				}
			} catch( Exception ex ) {
				throw new BGException( ex );
			}
		}
		return ret;
	}

	/**
	 * Возвращает список доступных тарифных планов, отсортированных по имени.
	 * @param tpId текущий тарифный план
	 * @param contractLabelIds лейблы договора
	 * @param face лицо
	 * @param title наименование
	 */
	public List<TariffPlan> getTariffPlanList( int tpId, List<Integer> contractLabelIds, int face, String title ) throws BGException {
		// Picks the plans a contract may choose, in two stages: SQL filters by face and title
		// pattern, then Java filters by contract labels.
		List<TariffPlan> ret = new ArrayList<>();

		// The current plan (id=?) always passes the SQL stage. Face 0 on a plan matches any face;
		// otherwise the stored face is one more than the argument, so a stored 2 matches face 1.
		// The title is tested against the plan's pattern with LIKE, and an empty or NULL pattern
		// matches any title.
		String query = "SELECT * FROM tariff_plan "
				+ "WHERE id=? OR "
				+ "( (face = 0 OR face - 1 = ?) AND "
				+ "(? LIKE pattern OR pattern = '' OR pattern IS NULL ) ) ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) ) {
			ps.setInt( 1, tpId );
			ps.setInt( 2, face );
			ps.setString( 3, title );

			try( ResultSet rs = ps.executeQuery() ) {
				while( rs.next() ) {
					List<Integer> list = Utils.toIntegerList( rs.getString( "contract_label_ids" ) );
					// A row is kept if it is the current plan, has no label filter, or shares at
					// least one label with the contract.
					if( rs.getInt( "id" ) == tpId || list.isEmpty() || listInList( list, contractLabelIds ) ) {
						ret.add( getFromRS( rs ) );
					}
				}
			}
		} catch( Exception ex ) {
			throw new BGException( ex );
		}
		return ret;
	}

	/**
	 * Returns true as soon as any contract label appears in the plan's label list. An empty
	 * contractLabelIds returns false.
	 */
	private boolean listInList( List<Integer> tariffPlanList, List<Integer> contractLabelIds ) {
		boolean ret = false;
		for( Integer integer : contractLabelIds ) {
			int labelId = integer;
			if( tariffPlanList.contains( labelId ) ) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Копирование тарифного плана и дерева тарифного плана.
	 *
	 * @param tp
	 *            - id копируемого тарифного плана.
	 * @return id нового тарифного плана
	 * @throws BGException 
	 */
	public int copyTariffPlan(int tp) throws BGException {
		// Stays 0 until the plan row is copied. The copy's id is what the caller gets back.
		int id = 0;
		try{
			TariffPlan tariffPlan = get( tp );

			// Only the plan row is copied here, with no tree_id. The tree is created and linked
			// below.
			id = copyTariffPlan(tariffPlan);

			// The source tree id is read before the new tree is made. It selects the module trees
			// to copy.
			int treeId = getTariffPlanTreeId(tp);
			int newId = 0;

			// The new top-level tree has parent_tree 0, and its generated id becomes the copy's
			// tree_id.
			String query = "INSERT INTO tariff_tree ( parent_tree ) VALUES ( 0 )";
			try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS )) {
				ps.executeUpdate();
				newId = ServerUtils.lastInsertId( ps );
			}

			query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement( query )) {
				ps.setInt( 1, newId );
				ps.setInt( 2, id );
				ps.executeUpdate();
			}

			query = "SELECT * FROM module_tariff_tree WHERE tree_id=?";
			try (PreparedStatement ps = con.prepareStatement( query )) {
				ps.setInt( 1, treeId );
				try (ResultSet rs = ps.executeQuery()) {

					String copyModuleTariffTreeQuery = "INSERT INTO module_tariff_tree (mid, tree_id, parent_tree, lm) VALUES (  ?, ?, ?, ?  )";
					String selectNodeQuery = "SELECT * FROM mtree_node WHERE mtree_id=? ORDER BY parent_node";

					try (PreparedStatement psModuleTariffTree = con.prepareStatement( copyModuleTariffTreeQuery, Statement.RETURN_GENERATED_KEYS ))
					{
						try (PreparedStatement psSelectNode = con.prepareStatement( selectNodeQuery ))
						{
							// The new tree id and the timestamp are set once, so every copied
							// module tree shares them. Only mid and parent_tree change per row.
							psModuleTariffTree.setInt( 2, newId );
							psModuleTariffTree.setLong( 4, System.currentTimeMillis() );


							// Maps old node ids to new ones. One map serves all module trees of
							// this copy, so a node already in it is never inserted twice.
							Map<Integer, Integer> linkNodeIds = new HashMap<>();

							while( rs.next() ) {
								psModuleTariffTree.setInt( 1, rs.getInt( "mid" ) );
								psModuleTariffTree.setInt( 3, rs.getInt( "parent_tree" ) );

								psModuleTariffTree.executeUpdate();
								// The new module tree id is needed before any of its nodes can be
								// inserted, because the node insert binds it as mtree_id.
								int newMTreeId = ServerUtils.lastInsertId( psModuleTariffTree );

								int mtreeId = rs.getInt( "id" );
								psSelectNode.setInt( 1, mtreeId );

								String insertNodeQuery = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
								try (PreparedStatement psInsertNode = con.prepareStatement( insertNodeQuery, Statement.RETURN_GENERATED_KEYS )) {
									// Parameter 2 (mtree_id) is bound once per module tree.
									// insertNodeCopy sets only the other parameters.
									psInsertNode.setInt( 2, newMTreeId );

									// Nodes are loaded ordered by parent_node, and the
									// LinkedHashMap keeps that order. Parents therefore tend to
									// come first, and the recursion covers the rest.
									Map<Integer, TreeNode> nodeMap = new LinkedHashMap<>();
									try( ResultSet nodesRS = psSelectNode.executeQuery() ) {
										while( nodesRS.next() ) {
											TreeNode node = new TreeNode();
											node.parentNodeId = nodesRS.getInt( "parent_node" );
											node.id = nodesRS.getInt( "id" );
											node.pos = nodesRS.getInt( "pos" );
											node.data = nodesRS.getString( "data" );
											node.type = nodesRS.getString( "type" );
											nodeMap.put( node.id, node );
										}
									}
									// The return value is ignored here. Each call records its
									// mapping in linkNodeIds.
									for( TreeNode treeNode : nodeMap.values() ) {
										insertNodeCopy( linkNodeIds, psInsertNode, nodeMap, treeNode );
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new BGException( ex );
		}
		return id;
	}
	
	/**
	 * Рекурсивно сохраняет элемент дерева
	 * 
	 * @param linkNodeIds			соответствие id старых элементов id новых
	 * @param psInsertNode			Подготовленный запрос, для сохранения элемнта дерева
	 * @param oldNodeMap			мапа с старыми элементами
	 * @param oldTreeNode			текущий старый элемент
	 * @return id нового элемента
	 * @throws SQLException
	 */
	protected int insertNodeCopy(Map<Integer, Integer> linkNodeIds, PreparedStatement psInsertNode,
		Map<Integer, TreeNode> oldNodeMap, TreeNode oldTreeNode) throws SQLException 
	{
		// A node that is already copied is skipped. This returns 0, but the loop in copyTariffPlan
		// ignores the result, and the recursion below only runs for parents that are not yet
		// copied.
		if( linkNodeIds.get( oldTreeNode.id ) != null ) {
			return 0;
		}

		// Finds the new parent id in one of four ways: root nodes (0) keep 0; a parent that is
		// already copied uses its mapped id; a parent in the same module tree that is not yet
		// copied is inserted first by recursion; any other parent id is kept unchanged.
		int newParentNodeId;
		if( oldTreeNode.parentNodeId == 0 ) {
			newParentNodeId = 0;
		} else if( linkNodeIds.get( oldTreeNode.parentNodeId ) != null ) {
			newParentNodeId = linkNodeIds.get( oldTreeNode.parentNodeId );
		} else if( oldNodeMap.get( oldTreeNode.parentNodeId ) != null ){
			TreeNode oldParentNode = oldNodeMap.get( oldTreeNode.parentNodeId );
			// Example: node 7 has parent 5, and 5 is not copied yet. The recursion inserts 5 and
			// gets, say, 105, then node 7 is inserted with parent_node 105.
			newParentNodeId = insertNodeCopy( linkNodeIds, psInsertNode, oldNodeMap, oldParentNode );
			psInsertNode.setInt( 1, newParentNodeId );
		} else {
			newParentNodeId = oldTreeNode.parentNodeId;
		}
		// This binding overwrites the one made inside the recursion, because the recursive call
		// bound its own parent to the shared statement.
		psInsertNode.setInt( 1, newParentNodeId );
		
		psInsertNode.setString( 3, oldTreeNode.type );
		psInsertNode.setString( 4, oldTreeNode.data );
		psInsertNode.setInt( 5, oldTreeNode.pos );
		psInsertNode.executeUpdate();
		int newNodeId = ServerUtils.lastInsertId( psInsertNode );

		// The mapping is recorded only after the insert succeeds. Later children look their parent
		// up here.
		linkNodeIds.put( oldTreeNode.id, newNodeId );

		return newNodeId;
	}
	
	/**
	 * Binds only type, data and pos. The caller must already have bound parent_node (1) and
	 * mtree_id (2) on the statement.
	 */
	protected int insertNode(PreparedStatement psInsertNode, TreeNode treeNode) throws SQLException {
		psInsertNode.setString(3, treeNode.type);
		psInsertNode.setString(4, treeNode.data);
		psInsertNode.setInt(5, treeNode.pos);
		psInsertNode.executeUpdate();
		
		return ServerUtils.lastInsertId(psInsertNode);
	}
	
	/**
	 * Копирует тарифный план.
	 *
	 * @param tp
	 * @return id нового тарифного плана
	 * @throws SQLException
	 */
	public int copyTariffPlan(TariffPlan tp) throws SQLException {
		// Inserts a new row from the plan's fields. It returns the generated id, or 0 if none is
		// read.
		int id = 0;
		String query = "INSERT INTO tariff_plan (title, title_web, actual, lm, contract_label_ids, pattern, face, config, comment, description) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";		
		
		try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS )){
			int index = 1;			
			// A fixed suffix is added to the title so the copy can be told apart. lm gets the
			// current time, and tree_id is left for the caller to set.
			ps.setString( index++, tp.getTitle() + " (копия)" );
			ps.setString( index++, tp.getTitleWeb() );
			ps.setBoolean( index++, tp.isUsed() );
			ps.setLong( index++, System.currentTimeMillis() );
			ps.setString( index++, Utils.toString( tp.getFilterContractLabelIds() ) );
			ps.setString( index++, tp.getFilterMask() );
			ps.setInt( index++, tp.getFilterFace() );
			ps.setString( index++, tp.getConfig() );
			ps.setString( index++, tp.getComment() );
			ps.setString( index++, tp.getDescription() );			
			ps.executeUpdate();
			id = ServerUtils.lastInsertId( ps );
		}
		return id;
	}
	
	/**
	 * Возвращает id дерева, с которым связан тарифный план c id = tariffPlanId
	 * @param tariffPlanId
	 * @return id дерева
	 * @throws BGException
	 */
	public int getTariffPlanTreeId(int tariffPlanId) throws BGException {
		// Returns 0 when no plan has this id.
		int treeId = 0;

		String query = "SELECT tree_id FROM tariff_plan WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement( query )) {
			ps.setInt( 1, tariffPlanId );
			try (ResultSet rs = ps.executeQuery()) {
				if( rs.next() ) {
					treeId = rs.getInt( "tree_id" );
				}
			}
		} catch (Exception ex) {
			throw new BGException( ex );
		}

		return treeId;
	}

	/**
	 * Возвращает деревья модулей, входящие в дерево с id = treeId
	 * @param treeId
	 * @return id дерева модуля - id модуля
	 * @throws BGException
	 */
	public Map<Integer, Integer> getModuleTrees(int treeId) throws BGException {
		// Keyed by module tree id with the module id as the value. The map is empty when the tree
		// has no module trees.
		Map<Integer,Integer> moduleTreesMap = new HashMap<>();

		String query = "SELECT id, mid FROM module_tariff_tree WHERE tree_id=?";
		try (PreparedStatement ps = con.prepareStatement( query )) {
			ps.setInt( 1, treeId );
			try (ResultSet rs = ps.executeQuery()) {
				while( rs.next() ) {
					moduleTreesMap.put( rs.getInt( "id" ), rs.getInt( "mid" ) );
				}
			}
		} catch (Exception ex) {
			throw new BGException( ex );
		}

		return moduleTreesMap;
	}

	/**
	 * Определяет используется ли модуль в тарифном плане
	 * @param tpId
	 * @param modId
	 * @return result
	 * @throws BGException
	 */
	public boolean usesModule(int tpId, int modId) throws BGException {
		// Replaced by whether the join returns any row: true only if the plan's tree has a module
		// tree for this module.
		boolean result = true;

		String query = "SELECT * FROM module_tariff_tree as t1 JOIN tariff_plan AS t2 ON t1.tree_id=t2.tree_id WHERE mid=" + modId + " AND t2.id=" + tpId;
		try( Statement st = con.createStatement() ) {
			try( ResultSet rs = st.executeQuery( query ) ) {
				result = rs.next();
			}
		} catch( SQLException ex ) {
			throw new BGException( ex );
		}

		return result;
	}

	
	/**
	 * Выполняет поиск тарифных планов
	 * 
	 * @param searchResult
	 * @param tariffPlanSearchParameters
	 * @throws BGException
	 */
	public void searchTariffPlans(SearchResult<TariffPlan> searchResult, TariffPlanSearchParameters tariffPlanSearchParameters) throws BGException {
		Page page = searchResult.getPage();
		List<TariffPlan> tariffList = searchResult.getList();

		// SQL_CALC_FOUND_ROWS lets the total match count be read after the LIMIT from the page is
		// applied. DISTINCT removes the duplicate rows that appear when a plan matches several
		// modules or labels.
		String query = "SELECT SQL_CALC_FOUND_ROWS DISTINCT tp.id, tp.title, tp.comment FROM tariff_plan AS tp";
		// Each join is added only when its filter has values, so an empty filter does not limit
		// the result.
		if( Utils.notEmptyCollection( tariffPlanSearchParameters.getModuleIds() ) ) {
			query += " INNER JOIN module_tariff_tree AS mtt ON tp.tree_id=mtt.tree_id";
		}
		if( Utils.notEmptyCollection( tariffPlanSearchParameters.getLabelIds() ) ) {
			query += " INNER JOIN tariff_label_link AS label ON tp.id=label.tariff_id";
		}
		query += " WHERE true ";
		if( Utils.notEmptyCollection( tariffPlanSearchParameters.getModuleIds() ) ) {
			query += " AND mtt.mid IN ( " + Utils.toString( tariffPlanSearchParameters.getModuleIds(), ", " ) + " )";
		}
		if( Utils.notEmptyCollection( tariffPlanSearchParameters.getLabelIds() ) ) {
			query += " AND label.label_id IN ( " + Utils.toString( tariffPlanSearchParameters.getLabelIds(), ", " ) + " )";
		}
		// A showActual of 2 means no filter on actual. Any other value is compared directly with
		// the column.
		if (tariffPlanSearchParameters.getShowActual() != 2){
			query += " AND tp.actual=" + tariffPlanSearchParameters.getShowActual();
		}

		// A title mask that compiles as a Java regex is used with REGEXP. Otherwise it becomes a
		// substring LIKE, so "abc(" fails to compile and searches LIKE '%ABC(%'.
		boolean titleRegexp = true; 
		if( Utils.notEmptyString( tariffPlanSearchParameters.getTitleMask() ) ) {
			try {
				Pattern.compile( tariffPlanSearchParameters.getTitleMask() );
			} catch (Exception ex){
				titleRegexp = false;
			}

			// Both sides are upper-cased, so the match ignores case.
			query += " AND UPPER(tp.title) " + (titleRegexp ? "REGEXP" : "LIKE") + " ?";
		}
		// The limit clause comes from the page and goes after the ordering.
		query += " ORDER BY tp.title" + Page.toSqlLimit( page );

		try( PreparedStatement ps = con.prepareStatement( query ) ) {
			// The mask is the only placeholder, so it is always parameter 1 when present.
			if( Utils.notEmptyString( tariffPlanSearchParameters.getTitleMask() ) ) {
				// user may use mask (protect it in sql)
				ps.setString( 1, titleRegexp ? tariffPlanSearchParameters.getTitleMask().toUpperCase()
						: "%" + tariffPlanSearchParameters.getTitleMask().toUpperCase() + "%" );
			}

			try( ResultSet rs = ps.executeQuery() ) {
				while( rs.next() ) {
					TariffPlan tariffPlan = new TariffPlan()
							.setId( rs.getInt( "tp.id" ) )
							.setTitle( rs.getString( "tp.title" ) )
							.setComment( rs.getString( "tp.comment" ) );

					tariffList.add( tariffPlan );
				}
			}

			// Read on the same connection right after the query, so it gives the count that
			// SQL_CALC_FOUND_ROWS computed for this search.
			Page.setRecordCount( page, ServerUtils.foundRows( con ) );
		} catch( Exception ex ) {
			throw new BGException( ex );
		}
	}

	/**
	 * Возвращает список id тарифов и количество договоров на каждый тариф, то есть размер.
	 * @param tariffIds список id тарифов. Если пустой, вернется размер всех подходящих тарифов.
	 */
	public Map<Integer, TariffPlanCounts> getTariffContractCount( List<Integer> tariffIds ) throws BGException {
		// Fills the counts over three queries on one Statement. Each later pass updates or creates
		// the entry for its plan, so a plan can appear even with no contracts.
		Map<Integer, TariffPlanCounts> counts = new HashMap<>();

		String query = "SELECT tpid, COUNT(*) FROM contract_tariff ";
		if( (tariffIds != null) && (!tariffIds.isEmpty()) ) {
			query += " WHERE tpid IN ( " + Utils.toString( tariffIds ) + " )";
		}
		query += " GROUP BY tpid";

		try( Statement st = con.createStatement() ) {
			try( ResultSet rs = st.executeQuery( query ) ) {
				while( rs.next() ) {
					// Count of all contract links per plan. It goes in the third constructor
					// argument, countAll; the other two counts start at zero.
					counts.put( rs.getInt( 1 ), new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal( rs.getInt( 2 ) ) ) );
				}
			}

			// Counts links in effect today: started on or before today, with no end date or an end
			// date of today or later. Example: a plan with 5 links, 2 of them current, ends with
			// countAll 5 and countActive 2.
			query = "SELECT tpid, COUNT(*) FROM contract_tariff "
					+ "WHERE date1 <= CURDATE() AND ( date2 IS NULL OR date2 >= CURDATE() )";
			if( (tariffIds != null) && (!tariffIds.isEmpty()) ) {
				query += " AND tpid IN ( " + Utils.toString( tariffIds ) + " )";
			}
			query += " GROUP BY tpid";

			try( ResultSet rs = st.executeQuery( query ) ) {
				while( rs.next() ) {
					int tpid = rs.getInt( 1 );
					TariffPlanCounts values = counts.get( tpid );
					if( values == null ) {
						values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
						counts.put( tpid, values );						
					}

					values.countActive = new BigDecimal( rs.getInt( 2 ) );
				}
			}

			// Counts distinct module trees whose parent_tree is the plan's tree. The LEFT JOIN
			// gives 0 instead of dropping plans with none, so every plan that matches the filter
			// gets an entry.
			query = "SELECT tp.id, COUNT( DISTINCT mtt.tree_id ) FROM tariff_plan AS tp"
					+ " LEFT JOIN module_tariff_tree AS mtt ON mtt.parent_tree=tp.tree_id WHERE true";
			if( (tariffIds != null) && (!tariffIds.isEmpty()) ) {
				query += " AND tp.id IN ( " + Utils.toString( tariffIds ) + " )";
			}
			query += " GROUP BY tp.id";

			try( ResultSet rs = st.executeQuery( query ) ) {
				while( rs.next() ) {
					int tpid = rs.getInt( 1 );
					TariffPlanCounts values = counts.get( tpid );
					if( values == null ) {
						values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
						counts.put( tpid, values );						
					}

					values.countChild = new BigDecimal( rs.getInt( 2 ) );
				}
			}
		} catch( Exception ex ) {
			throw new BGException( ex );
		}

		return counts;
	}

	public List<IdTitle> getModuleList() throws BGException {
		List<IdTitle> moduleList = new ArrayList<>();

		// A module is listed only if its classpath has a tariff.xml resource at the module-named
		// path.
		List<BGModule> modules = ModuleCache.getInstance().getModulesList();
		String files = "";
		for( BGModule module : modules ) {
			URL url = TariffPlanDao.this.getClass().getResource( "/ru/seltevo/bgbilling/modules/" + module.getName() + "/common/tariff.xml" );
			if( url != null ) {
				if( !files.equals( "" ) ) {
					files += ",";
				}
				// Names are quoted and joined with commas for the IN clause below.
				files += "'" + module.getName() + "'";
			}
		}

		// With no matching module, the query is skipped and an empty list is returned.
		if( !files.isEmpty() ) {
			// отсортировываем по title
			String query = "SELECT DISTINCT module.id, module.title FROM module WHERE module.name IN ( " + files + " ) ORDER BY module.title";

			try(Statement st = con.createStatement()) {
				try( ResultSet rs = st.executeQuery( query ) ) {
					while( rs.next() ) {
						moduleList.add( new IdTitle( rs.getInt( "module.id" ), rs.getString( "module.title" ) ) );
					}
				}
			} catch( Exception ex ) {
				throw new BGException( ex );
			}
		}

		return moduleList;
	}

	@Override
	protected TariffPlan getFromRS( ResultSet rs ) throws SQLException, BGException {
		String title = rs.getString( "title" );
		String titleWeb = rs.getString( "title_web" );

		// actual equal to 1 means used. A NULL title_web marks the plan as using its title on the
		// web, and titleWeb is then filled with the title; updateImpl writes NULL back in that
		// case.
		return new TariffPlan()
				.setId( rs.getInt( "id" ) )
				.setTitle( title )
				.setUsed( rs.getInt( "actual" ) == 1 )
				.setFilterContractLabelIds( Utils.toIntegerList( rs.getString( "contract_label_ids" ) ) )
				.setFilterFace( rs.getInt( "face" ) )
				.setFilterMask( rs.getString( "pattern" ) )
				.setUseTitleInWeb( titleWeb == null )
				.setTitleWeb( (titleWeb == null) ? title : titleWeb )
				.setConfig( rs.getString( "config" ) )
				.setComment( rs.getString( "comment" ) )
				.setDescription( rs.getString( "description" ) );
	}

	@Override
	protected void updateImpl( TariffPlan tariffPlan ) throws BGException, SQLException {
		// This check runs before the try, so a null plan ends with a NullPointerException, not a
		// BGException.
		if( tariffPlan == null ) {
			throw new NullPointerException( "TariffPlan is null!!!" );
		}

		// An id above 0 selects UPDATE, and 0 or below selects INSERT.
		boolean update = tariffPlan.getId() > 0;

		String query = update ? "UPDATE tariff_plan SET title=?, title_web=?, actual=?, contract_label_ids=?, face=?, pattern=?, config=?, comment=?, description=? WHERE id=?"
				: "INSERT INTO tariff_plan (title, title_web, actual, contract_label_ids, face, pattern, config, comment, description, tree_id)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
			int index = 1;
			ps.setString( index++, tariffPlan.getTitle() );
			ps.setString( index++, tariffPlan.isUseTitleInWeb() ? null : tariffPlan.getTitleWeb() );
			ps.setInt( index++, tariffPlan.isUsed() ? 1 : 0 );
			ps.setString( index++, Utils.toString( tariffPlan.getFilterContractLabelIds() ) );
			ps.setInt( index++, tariffPlan.getFilterFace() );
			ps.setString( index++, tariffPlan.getFilterMask() );
			ps.setString( index++, tariffPlan.getConfig() );
			ps.setString( index++, tariffPlan.getComment() );
			ps.setString( index++, tariffPlan.getDescription() );

			// The last parameter (10) differs by mode: the plan id in the WHERE clause for an
			// update, or the tree_id of a newly created empty tree for an insert.
			if( update ) {
				ps.setInt( index, tariffPlan.getId() );
			} else {
				ps.setInt( index, new TariffTreeBuilder( con ).createTree() );
			}

			ps.executeUpdate();

			// After an insert, the generated key is written back into the passed plan, so the
			// caller sees its new id.
			if( !update ) {
				tariffPlan.setId( ServerUtils.lastInsertId( ps ) );
			}
		} catch( Exception ex ) {
			throw new BGException( ex );
		}
	}
	
	/**
	 * Looks a plan up by exact title through the base class's condition query.
	 */
	public TariffPlan get(String title) throws BGException {
		return super.get("title=?", title);
	}
	
	/**
	 * Holds the three counts filled by getTariffContractCount. The fields are public and mutable
	 * so later passes can update an entry in place. Mind the constructor order: child, active,
	 * all.
	 */
	public class TariffPlanCounts {
		public BigDecimal countChild;
		public BigDecimal countActive;
		public BigDecimal countAll;
		public TariffPlanCounts(BigDecimal countChild, BigDecimal countActive, BigDecimal countAll) {
			this.countChild = countChild;
			this.countActive = countActive;
			this.countAll = countAll;
		}
	}
}
