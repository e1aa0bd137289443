package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.common.Utils;

/**
 * Dao для работы с информацией о платеже
 *
 */
public class PaymentInfoDao extends AbstractIdDao< PaymentInfo >
{
	public PaymentInfoDao( Connection con ) {
		super( con, "payment_info" );
	}

	@Override
	protected PaymentInfo getFromRS( ResultSet rs ) throws SQLException {
    	// The id and payment_id come from the current row, then the loop consumes all remaining
    	// rows as key/value pairs. The current row's own pair is not stored, and the result set is
    	// left exhausted.
    	PaymentInfo paymentInfo = new PaymentInfo( rs.getInt( "id" ) , rs.getInt( "payment_id" ) );

    	Map<String, String> info = new HashMap<String, String>();

    	while ( rs.next() ) {
    		info.put( rs.getString( "key" ), rs.getString( "value" ) );
    	}


    	paymentInfo.setInfo( info );

		return paymentInfo;
	}

	@Override
	protected void updateImpl( PaymentInfo item ) throws SQLException {
		List<String> fields = Arrays.asList( "payment_id", "key", "value" );

		// One statement is reused for every key; when the item has an id, it is also bound as the
		// fourth parameter to target that row.
		try ( PreparedStatement ps = prepareStatement( item, fields ) ) {

			int paymentId = item.getPaymentId();

			Map<String, String> info = item.getInfo();

			// An empty info map adds nothing to the batch.
			for( String key : info.keySet() ) {
				ps.setInt( 1, paymentId );
				ps.setString( 2, key );
				ps.setString( 3, info.get( key ) );
				if ( item.getId() > 0 ) {// если первичный ключ есть, то используем его для обновления значения
					ps.setInt( 4, item.getId() );
				}
				ps.addBatch();
			}

			ps.executeBatch();
		}
	}

	/**
	 * Получить данные об информации платежа по его id
	 */
	public PaymentInfo getInfoByPaymentId( int paymentId ) throws SQLException {
		String query = "SELECT * FROM " + this.tableName + " WHERE payment_id=?";
		try( PreparedStatement ps = this.con.prepareStatement( query ) ) {
			ps.setInt( 1, paymentId );
			// The caller must have the result set positioned on the first row; here it is passed
			// still before the first row.
			return getFromRS( ps.executeQuery() );
		}
	}

	/**
	 * Получить список инфрмаций о платежах по id платежей
	 */
	public List<PaymentInfo> getInfoByPaymentIds( int... paymentId ) throws SQLException {
		return getInfoByPaymentIds( Arrays.stream( paymentId ).boxed().toList() );
	}

	/**
	 * Получить список инфрмаций о платежах по id платежей
	 */
	public List<PaymentInfo> getInfoByPaymentIds( List<Integer> paymentId ) throws SQLException {
		List<PaymentInfo> result = new ArrayList<>();

		// A null or empty id list returns an empty list without querying.
		if( Utils.isEmptyCollection( paymentId ) ) {
			return result;
		}

		String query = "SELECT * FROM " + this.tableName + " WHERE payment_id IN (" + Utils.toString( paymentId ) + ")";
		try( Statement st = this.con.createStatement(); ResultSet rs = st.executeQuery( query ) ) {
			while( rs.next() ) {
				// getFromRS reads all rows after the current one itself, so this loop yields at
				// most one PaymentInfo.
				result.add( getFromRS( rs ) );
			}
		}

		return result;
	}
}
