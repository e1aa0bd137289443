package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ActionGetGroupActions extends ActionBase
{
    /**
     * Получает список ассоциаций доступа на действия, необходимый для отображения дерева доступных действий
     *
     *
     * @see ActionBase
     */
    @Override
	public void doAction() throws Exception
    {
        // A missing or non-positive gid adds nothing to the response, so the client gets an empty
        // result rather than an error.
        int gid = getIntParameter("gid",-1);
        if (gid>0) {
           // The action ids are read as strings so they can be handed straight to
           // getModulesActions, which builds the tree from them.
           List<String> groupActions = loadGroupActions(gid);
           getModulesActions(groupActions);
        }
    }

    /**
     * Возвращает список элементов ассоциаций доступа на действия
     * @param gid идентификатор группы(привилегии)
     * @return список элементов ассоциаций доступа на действия
     * @throws Exception
     */
    private List<String> loadGroupActions(int gid) throws Exception
    {
        List<String> groupActions = new ArrayList<String>();
        // Only the group's direct access rows are read here; a group with no rows yields an empty
        // list, not null.
        String query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";
        try(PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1,gid);
            try(ResultSet rs = ps.executeQuery()){
                while(rs.next()){
                    groupActions.add(rs.getString(1));
                }
            }
        }
        return groupActions;
    }
}
