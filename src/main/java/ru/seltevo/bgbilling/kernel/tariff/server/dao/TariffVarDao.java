/*
 * Reads and writes tariff variables, and keeps copies of each variable on the tariff plans of
 * child trees in step with it. Saving a new variable stores it and then copies it recursively onto
 * each plan reached through module_tariff_tree from its plan's tree. Each copy points to its
 * direct source through upId and to the first variable through topId. Renaming a root variable
 * renames its copies through top_id, and deleting a root removes the root with its copies.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;

public class TariffVarDao
    extends AbstractIdDao<TariffVar>
{

    public TariffVarDao( Connection con )
    {
        super( con, "tariff_vars" );
    }

    @Override
    public List<TariffVar> list() throws SQLException
    {
        return listImpl( null, null, "id" );
    }

    /**
     * A null type lists variables of every type. The id list is joined into the IN clause by
     * Utils.toString and is not bound as a parameter.
     */
    public List<TariffVar> list( TariffVarType tariffVarType, List<Integer> tariffIds ) throws SQLException
    {
        String where = "tariff_id IN (" + Utils.toString( tariffIds ) + ")";

        if( tariffVarType != null )
        {
            return list( where + " AND `type`=?", "id", tariffVarType.getCode() );
        }
        return list( where, "id" );
    }

    @Override
    public void update( TariffVar tariffVar ) throws SQLException
    {
        updateTariffVar( tariffVar );
    }

    public int updateTariffVar( TariffVar tariffVar ) throws SQLException
    {
        // This is read before the save because id 0 marks a new record that must be copied; after
        // ormUpdateImpl, its id is the one that copies use as their upId.
        boolean update = tariffVar.getId() > 0;
        ormUpdateImpl( tariffVar );

        if( update )
        {
            updateChildTariffVarTitle( tariffVar );
        }
        else
        {
            copyTariffVar( tariffVar );
        }
        return tariffVar.getId();
    }

    /**
     * Обновляет заголовки дочерних переменных, если
     * обновляется заголовок родительской переменной
     */
    private void updateChildTariffVarTitle( TariffVar tariffVar )
        throws SQLException
    {
        // Only a root variable (upId 0) renames its copies. Every copy stores the root id as
        // top_id, so one statement reaches copies at any depth.
        if( tariffVar.getUpId() == 0 )
        {
            String queryUpdate = "UPDATE " + tableName + " SET title=? WHERE top_id=?";
            try( PreparedStatement psUpdate = con.prepareStatement( queryUpdate ) )
            {
                psUpdate.setString( 1, tariffVar.getTitle() );
                psUpdate.setInt( 2, tariffVar.getId() );
                psUpdate.executeUpdate();
            }
        }
    }

    /**
     * Копирует переменные тарифного плана на дочерние тарифные плана
     */
    private void copyTariffVar( TariffVar tariffVar )
        throws SQLException
    {
        List<TariffVar> tariffVars = new ArrayList<>();

        boolean moduleTariffVar = tariffVar.getModuleId() > 0;

        // The LEFT JOIN gives a NULL tp2.id when no child plan exists, which reads back as 0 and
        // is skipped below. DISTINCT is applied only without the module filter, where several
        // module_tariff_tree rows can lead to the same plan.
        String querySelect = "SELECT " + ( moduleTariffVar ? "tp2.id" : "DISTINCT(tp2.id)" ) + " AS tariff_plan_id FROM tariff_plan tp LEFT JOIN module_tariff_tree mtt ON tp.tree_id=mtt.parent_tree" +
            " LEFT JOIN tariff_plan tp2 ON tp2.tree_id=mtt.tree_id WHERE tp.id=?" + ( moduleTariffVar ? " AND mtt.mid=?" : "" );
        try( PreparedStatement psSelect = con.prepareStatement( querySelect ) )
        {
            psSelect.setInt( 1, tariffVar.getTariffPlanId() );

            if( moduleTariffVar )
                psSelect.setInt( 2, tariffVar.getModuleId() );

            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    int tariffPlanId = rs.getInt( 1 );
                    if( tariffPlanId == 0 )
                        continue;

                    // Id 0 makes ormUpdateImpl store the copy as a new row. topId keeps the same
                    // root at every depth, and the default value is cleared.
                    TariffVar copyTariffVar = tariffVar.copyTariffVar()
                        .setId( 0 )
                        .setUpId( tariffVar.getId() )
                        .setTopId( tariffVar.getTopId() > 0 ? tariffVar.getTopId() : tariffVar.getId() )
                        .setTariffPlanId( tariffPlanId )
                        .setDefaultValue( "" );

                    ormUpdateImpl( copyTariffVar );

                    tariffVars.add( copyTariffVar );
                }
            }
        }

        // Recursion into the new copies starts only after the result set and statement are closed.
        // It stops at plans whose tree has no child trees.
        for( TariffVar childTariffVar : tariffVars )
            copyTariffVar( childTariffVar );
    }

    @Override
    protected TariffVar getFromRS( ResultSet rs ) throws SQLException
    {
        return ormFromResultSet( rs, TariffVar.class );
    }

    @Override
    protected void updateImpl( TariffVar tariffVar ) throws SQLException
    {
        ormUpdateImpl( tariffVar );
    }

    @Override
    protected int deleteImpl( int id ) throws SQLException
    {
        // Removes the root row together with every row that has it as top_id. The id clause
        // matches only a row whose top_id is 0.
        return delete( "(id=? AND top_id=0) OR top_id=?", id, id );
    }

}
