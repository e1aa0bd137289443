/*
 * Deletes a tariff plan in three steps: refuse while any contract_tariff row references it, delete
 * its tariff tree through TariffTreeBuilder, then delete the tariff_plan row. Each step runs only
 * if the previous one succeeded.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.Utils;

public class ActionDeleteTariffPlan extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int tpid = getIntParameter("tpid", -1);
        if (tpid < 0)
        {
            // A missing or negative tpid is ignored silently rather than reported.
            return;
        }

        int c = 0;
        String query = "SELECT count(*) as c FROM contract_tariff WHERE tpid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            try (ResultSet rs = ps.executeQuery())
            {
                // count(*) yields exactly one row, so the loop stores that single value.
                while (rs.next())
                {
                    c = rs.getInt(1);
                }
            }
        }

        // For example, two contracts on the plan give c = 2 and the delete is refused with a
        // message asking to remove those contracts first.
        if (c > 0)
        {
            throw new BGMessageException(
                            "Тарифный план не может быть удален, так как есть договора ссылающиеся на него. Удалите сначала их.");
        }

        // Stays 0 when no tariff_plan row has this id, which leads to the "tree not found" error
        // below.
        int treeId = 0;
        query = "SELECT tree_id FROM tariff_plan WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    treeId = rs.getInt(1);
                }
            }
        }

        if (treeId > 0)
        {
            String error = new TariffTreeBuilder(con).deleteTree(treeId);
            // deleteTree reports failure as a non-blank string rather than an exception, so it is
            // turned into a BGException here.
            if (Utils.notBlankString(error))
            {
                throw new BGException(error);
            }
        }
        else
        {
            throw new BGMessageException("Не найдено дерево тарифа!");
        }

        // The plan row is removed last, so it is deleted only after its tree was deleted without
        // error.
        query = "DELETE FROM tariff_plan WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            ps.executeUpdate();
        }
    }
}
