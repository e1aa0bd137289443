/*
 * Looks up contracts that have a phone parameter value equal to a given number and lists each one
 * with its title, comment, group and current balance. The caller's list of parameter codes is
 * pasted into the SQL text after a pattern check, while the number is bound as a statement
 * parameter. One BalanceUtils instance on the same connection serves every row.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;

@ActionConType(2)
public class ActionFindContractByPhone
	extends ActionBase
{
    @Override
	public void doAction()
		throws Exception
    {
		String parameters = getParameter( "parameters" );
        Element contracts = createElement( rootNode, "contracts" );

        // When the parameter codes are missing or blank, the else branch raises
        // BGIllegalArgumentException.
        if( parameters != null &&  parameters.trim().length() != 0 )
        {
            String phone = getParameter( "phone" );
            if (phone != null && phone.length() == 0) {
                phone= null;
            }

            String phoneSearchPrefix = setup.get("phone.search.prefix", "7");
            // The bound number is the configured prefix followed by the raw phone parameter, or an
            // empty string when that parameter is absent. With the default prefix "7" and phone
            // "9001234567", t2.phone is compared with "79001234567".
            phone=phoneSearchPrefix+getParameter("phone", "");

            // список кодов параметров подставляется в запрос напрямую, поэтому допускаются только числа
            if( !parameters.matches( "[\\d\\s,-]+" ) )
            {
                throw new BGIllegalArgumentException();
            }

            StringBuilder sb = new StringBuilder();


            sb.append( "SELECT DISTINCT contract.id, contract.title, contract.comment, contract.gr " );
            sb.append( "FROM contract LEFT JOIN " );
            sb.append( "contract_parameter_type_phone_item" );
            // Filtering t2.pid in WHERE keeps only contracts that have a phone row for one of the
            // listed codes. DISTINCT collapses contracts that have several matching rows.
            sb.append( " AS t2 ON contract.id=t2.cid WHERE t2.pid in ( " );
            sb.append( parameters );
            sb.append( ")" );

            if( phone != null )
            {
                sb.append(" AND t2.phone=?");
            }

            int index = 1;
            String query = sb.toString();
            try( PreparedStatement ps = con.prepareStatement( query ) ) {

                if( phone != null )
                {
                    ps.setString( index++, phone );
                }

                // The date is taken once, so every row's balance is computed for the same day.
                LocalDate now = LocalDate.now();
                BalanceUtils bu = new BalanceUtils(this.con);

                try ( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        int contractId = rs.getInt( 1 );
                        Element element = createElement( contracts, "item" );
                        element.setAttribute( "id", String.valueOf( contractId ) );
                        element.setAttribute( "title", rs.getString( 2 ) );
                        element.setAttribute( "comment", rs.getString( 3 ) );
                        element.setAttribute( "group", String.valueOf( rs.getLong( 4 ) ) );
                        element.setAttribute( "balance", String.valueOf( bu.getBalance(now, contractId) ) );
                    }
                }


                bu.close();
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
