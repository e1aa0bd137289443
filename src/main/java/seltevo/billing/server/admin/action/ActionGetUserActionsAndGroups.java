package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionGetUserActionsAndGroups extends ActionBase
{
    /**
     * Возвращает список ассоциаций доступа на действия для пользователя
     *
     *
     * @see ActionBase
     */
    @Override
	public void doAction() throws Exception
    {
        // A missing or non-positive uid leaves the response empty.
        int uid = getIntParameter("uid",-1);
        if (uid > 0) {
            Vector<String> userActions = loadUserActions(uid);
            getModulesActions(userActions);
            // Groups are loaded after the actions so both parts appear in the same response.
            Vector<String> userGroups = loadUserGroups(uid);
            Element groups = createElement(rootNode, "groups");
            loadGroups(groups, userGroups);
        }
    }

    /**
     * Возвращает список ассоциаций доступа, связанных с пользователем
     * @param uid идентикатор пользователя
     * @return список ассоциаций доступа, связанных с пользователем
     * @throws Exception
     */
    private Vector<String> loadUserActions(int uid) throws Exception{
        Vector<String> userActions = new Vector<String>();
        String query = "SELECT ma_id FROM user_user_access WHERE user_id=?";
        try(PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, uid);
            try(ResultSet rs = ps.executeQuery()){
                while(rs.next()){
                    userActions.add(rs.getString(1));
                }
            }
        }
        return userActions;
    }

    /**
     * Возвращает список групп(привилегий), связанных с пользователем
     * @param uid идентикатор пользователя
     * @return список групп(привилегий), связанных с пользователем
     * @throws Exception
     */
    private Vector<String> loadUserGroups(int uid) throws Exception{
        Vector<String> userGroups = new Vector<String>();
        String query = "SELECT gr_code FROM user_group_member WHERE user_id=?";
        try(PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, uid);
            try(ResultSet rs = ps.executeQuery()){
                while(rs.next()){
                    userGroups.add(rs.getString(1));
                }
            }
        }
        return userGroups;
    }

    /**
     * Загружает элементы доступа к группам пользователя
     * @param groups элемент документа, к которому будем добавлять дочерние элементы
     * @param userGroups список групп(привилегий)
     * @throws Exception
     */
    private void loadGroups(Element groups, Vector<String> userGroups) throws Exception{
        // All groups are listed; those the user belongs to get selected="1", and the rest carry no
        // selected attribute at all.
        String query = "SELECT gr_code, gr_name FROM user_group";
        try(PreparedStatement ps = con.prepareStatement(query)){
            try(ResultSet rs = ps.executeQuery()){
                while(rs.next()){
                    Element item = createElement(groups,"item");
                    String groupID = rs.getString(1);
                    item.setAttribute("id", groupID);
                    item.setAttribute("title", rs.getString(2));
                    // The match is on the group code as a string, the same form loadUserGroups
                    // collects.
                    if(userGroups.contains(groupID)) {
                        item.setAttribute("selected", "1");
                    }
                }
            }
        }
    }
}
