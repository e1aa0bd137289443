/*
 * Exercises the tariff plan DAO against a live database, and each test rolls back its transaction
 * so nothing persists. One test saves a plan and hangs a module tree with two nodes off its tariff
 * tree. It then copies the plan, checks that the copy's title, module tree, module use and node
 * count follow the original, and searches by title mask and module. The other test saves a plan,
 * puts it into a group and reads the group back with its plan list.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Тарифные планы и группы: новый план получает дерево, копия плана копирует деревья модулей с
 * узлами, поиск по маске и модулю; группа хранит свои планы.
 */
public class TariffPlanDaoTest
{
    /**
     * Opens a fresh JDBC connection; each of db.url, db.user and db.pswd falls back to its
     * built-in default when the system property is unset, so the tests run with no arguments.
     */
    private static Connection connect()
        throws Exception
    {
        return DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                            System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
    }

    @Test
    public void planCopyAndSearch()
        throws Exception
    {
        try( Connection con = connect() )
        {
            // With auto-commit off, every write below belongs to one transaction, and the finally
            // block discards it even when an assert fails.
            con.setAutoCommit( false );
            try
            {
                TariffPlanDao dao = new TariffPlanDao( con );
                TariffPlan plan = new TariffPlan().setTitle( "Тест-план" ).setUsed( true ).setComment( "комментарий" );
                // Saving the new plan gives it an id, and, as the next assert checks, a tariff
                // tree with a positive id.
                dao.update( plan );
                int treeId = dao.getTariffPlanTreeId( plan.getId() );
                assertTrue( treeId > 0 );

                TariffTreeBuilder ttb = new TariffTreeBuilder( con );
                // 777 is the value later expected as the copy's module and passed as the search
                // module id, so every later check depends on this tree existing.
                int mtree = ttb.createMtree( treeId, 777, 0 );
                // One statement inserts two nodes: first a root with parent 0, then a cost node
                // once parameter 1 is rebound to the root's key; parameters 2 and 4 stay bound
                // between the two executions.
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO mtree_node (parent_node, mtree_id, type, data, pos) VALUES (?, ?, ?, '', 0)",
                                                                  PreparedStatement.RETURN_GENERATED_KEYS ) )
                {
                    ps.setInt( 1, 0 );
                    ps.setInt( 2, mtree );
                    ps.setString( 3, "root" );
                    ps.executeUpdate();
                    try( ResultSet rs = ps.getGeneratedKeys() )
                    {
                        rs.next();
                        // Rebinding the parent to the generated key makes the second row a child
                        // of the root, not a second root.
                        ps.setInt( 1, rs.getInt( 1 ) );
                    }
                    ps.setString( 3, "cost" );
                    ps.executeUpdate();
                }

                // The copy's title is the original's with a suffix appended, as the next assert
                // shows.
                int copyId = dao.copyTariffPlan( plan.getId() );
                assertEquals( "Тест-план (копия)", dao.get( copyId ).getTitle() );
                int copyTreeId = dao.getTariffPlanTreeId( copyId );
                // The copy's tariff tree must hold exactly one module tree, for 777, carried over
                // from the original.
                assertEquals( List.of( 777 ), new ArrayList<>( dao.getModuleTrees( copyTreeId ).values() ) );
                assertTrue( dao.usesModule( copyId, 777 ) );
                // Counts nodes across all module trees of the copy's tariff tree; 2 means both the
                // root and the cost node were copied, not only the module tree row.
                try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM mtree_node AS n JOIN module_tariff_tree AS t ON t.id=n.mtree_id WHERE t.tree_id=?" ) )
                {
                    ps.setInt( 1, copyTreeId );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        rs.next();
                        assertEquals( 2, rs.getInt( 1 ) );
                    }
                }

                SearchResult<TariffPlan> result = new SearchResult<>( new Page( 0, 100 ) );
                // Expects exactly the original and its copy to match, although the mask differs
                // from their titles in letter case.
                dao.searchTariffPlans( result, new TariffPlanSearchParameters().setTitleMask( "тест-план" ).setModuleIds( List.of( 777 ) ) );
                assertEquals( 2, result.getList().size() );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void groupKeepsPlans()
        throws Exception
    {
        try( Connection con = connect() )
        {
            con.setAutoCommit( false );
            // The DAO is a resource, so it is closed before the finally block rolls back.
            try( TariffGroupDao dao = new TariffGroupDao( con ) )
            {
                TariffPlan plan = new TariffPlan().setTitle( "Тест-план группы" );
                // The plan is saved through a second DAO on the same connection, so it is inside
                // the transaction that is rolled back.
                new TariffPlanDao( con ).update( plan );

                TariffGroup group = new TariffGroup().setTitle( "Тест-группа" ).setTransferMode( 2 ).setDaysForward( 3 );
                // Links the saved plan to the group by id; the reloaded list is expected to carry
                // this id and the plan's title.
                group.getPlanList().add( new TariffGroupTariff( plan.getId(), null, new Date( 0 ), null, "с начала" ) );
                dao.update( group );

                // Reloading checks that transfer mode and the plan list survive the round trip,
                // and that the title is filled in from the plan although only its id was given.
                TariffGroup loaded = dao.getTariffGroupById( group.getId() );
                assertEquals( 2, loaded.getTransferMode() );
                assertEquals( 1, loaded.getPlanList().size() );
                assertEquals( plan.getId(), loaded.getPlanList().get( 0 ).getId() );
                assertEquals( "Тест-план группы", loaded.getPlanList().get( 0 ).getTitle() );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
