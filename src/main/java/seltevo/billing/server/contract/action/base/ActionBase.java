package seltevo.billing.server.contract.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.common.Utils;

/**
 * Базовое действие модуля договоров.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
    /**
     * Добавляет в ответ элемент services (mid) с услугами модуля (item: id, title), по названию;
     * onlyUsing = 1 - только используемые услуги.
     */
    protected void treeServices( int moduleId, int onlyUsing )
        throws SQLException
    {
        Element services = createElement( rootNode, "services" );
        services.setAttribute( "mid", String.valueOf( moduleId ) );
        // onlyUsing becomes fixed SQL text, and only moduleId is bound. Any value other than 1
        // lists all services.
        String query = "SELECT id, title FROM service WHERE mid=?" + ( onlyUsing == 1 ? " AND isusing=1" : "" ) + " ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    addListItem( services, rs.getInt( 1 ), rs.getString( 2 ) );
                }
            }
        }
    }

    /**
     * Меняет пароль договора запроса; введённый вручную пароль проверяется по настройкам длины и
     * символов, сгенерированный (auto) - нет. Возвращает true, если пароль изменён.
     */
    protected boolean updatePassword( String pswd1, String pswd2, boolean auto )
        throws Exception
    {
        if( !auto )
        {
            // A blank result means both passwords pass the length and character settings.
            String error = ContractUtils.checkPassword( setup, pswd1, pswd2 );
            if( Utils.notBlankString( error ) )
            {
                throw new BGMessageException( error );
            }
        }
        try( ContractDao contractDao = new ContractDao( con, userId ) )
        {
            // Changes the contract of the request on behalf of userId. The result is what the DAO
            // reports.
            return contractDao.updatePassword( getContractId(), pswd1, pswd2, false );
        }
    }
}
