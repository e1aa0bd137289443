/*
 * Builds tariff trees with TariffTreeBuilder, where two new plans supply a parent tree and a child
 * tree. The parent tree gets mtree 778 with a root and two children, and the children then swap
 * positions. The child tree gets its own mtree 778 created with the parent tree in the third
 * argument. addMTreeItems renders the child tree into a DOM element, where the parent nodes appear
 * in their new order and are not editable. All rows live in one transaction that finally rolls
 * back.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;

/**
 * Дерево тарифа: узлы создаются по порядку, обмен позиций меняет порядок выдачи; дерево-наследник
 * показывает узлы предка нередактируемыми, а ссылка дерева называет план.
 */
public class TariffTreeBuilderTest
{
    @Test
    public void nodesOrderAndInheritedTree()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                TariffPlanDao planDao = new TariffPlanDao( con );
                TariffPlan parentPlan = new TariffPlan().setTitle( "Тест-предок" );
                // Saving a new plan must set its id, which is then used to look up the plan's tree
                // id.
                planDao.update( parentPlan );
                TariffPlan childPlan = new TariffPlan().setTitle( "Тест-наследник" );
                planDao.update( childPlan );
                int parentTree = planDao.getTariffPlanTreeId( parentPlan.getId() );
                int childTree = planDao.getTariffPlanTreeId( childPlan.getId() );

                TariffTreeBuilder ttb = new TariffTreeBuilder( con );
                // The third argument is 0 here, while the child's mtree at the same number passes
                // parentTree in that place.
                int mtree = ttb.createMtree( parentTree, 778, 0 );
                // Parent 0 makes root the top node; cost and time_filter are created as its
                // children.
                int root = ttb.createMtreeNode( mtree, 0, "root" );
                int cost = ttb.createMtreeNode( mtree, root, "cost" );
                int filter = ttb.createMtreeNode( mtree, root, "time_filter" );
                ttb.updateMtreeNode( cost, "<data cost=\"10\"/>" );
                // Children created one after another must already be in order.
                assertTrue( ttb.checkOrderChildren( root, mtree ) );

                // Swaps by saving cost's position, moving cost to time_filter's position, then
                // moving time_filter to the saved one.
                int pos = ttb.getNodePos( cost );
                ttb.setNodePos( cost, ttb.getNodePos( filter ) );
                ttb.setNodePos( filter, pos );

                ttb.createMtree( childTree, 778, parentTree );
                // The document only creates the element; the element is never attached to it.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element tree = doc.createElement( "tree" );
                assertTrue( ttb.addMTreeItems( childTree, 778, tree, true, 0 ) );

                // getElementsByTagName lists descendants in document order, so item 0 is root,
                // followed by its children in position order.
                NodeList items = tree.getElementsByTagName( "item" );
                assertEquals( 3, items.getLength() );
                // After the swap time_filter comes first, and cost, now second, keeps its data.
                assertEquals( "time_filter", ( (Element)items.item( 1 ) ).getAttribute( "type" ) );
                assertEquals( "<data cost=\"10\"/>", ( (Element)items.item( 2 ) ).getAttribute( "data" ) );
                // Root comes from the parent tree, so the child tree must show it as not editable,
                // with deep "1".
                assertEquals( "false", ( (Element)items.item( 0 ) ).getAttribute( "editable" ) );
                assertEquals( "1", ( (Element)items.item( 0 ) ).getAttribute( "deep" ) );
                // The child tree has no mtree 779, so the call returns false.
                assertFalse( ttb.addMTreeItems( childTree, 779, tree, true, 0 ) );
                // The reference must name the plan that owns the tree.
                assertEquals( "Тарифный план 'Тест-наследник'", ttb.getTreeRef( childTree ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
