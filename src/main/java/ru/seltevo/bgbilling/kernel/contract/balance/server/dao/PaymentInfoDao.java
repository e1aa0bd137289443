package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
    	// The id and payment_id come from the current row; its pair and all remaining rows are
    	// stored as key/value pairs, and the result set is left exhausted.
    	PaymentInfo paymentInfo = new PaymentInfo( rs.getInt( "id" ) , rs.getInt( "payment_id" ) );

    	Map<String, String> info = new HashMap<String, String>();

    	do {
    		info.put( rs.getString( "key" ), rs.getString( "value" ) );
    	} while ( rs.next() );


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
			// getFromRS expects the result set positioned on the first row.
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	/**
	 * Получить список инфрмаций о платежах по id платежей
	 */
	public List<PaymentInfo> getInfoByPaymentIds( int... paymentIds ) throws SQLException {
		return getInfoByPaymentIds( Arrays.stream( paymentIds ).boxed().toList() );
	}

	/**
	 * Получить список инфрмаций о платежах по id платежей
	 */
	public List<PaymentInfo> getInfoByPaymentIds( List<Integer> paymentIds ) throws SQLException {
		List<PaymentInfo> result = new ArrayList<>();

		// A null or empty id list returns an empty list without querying.
		if( Utils.isEmptyCollection( paymentIds ) ) {
			return result;
		}

		String query = "SELECT * FROM " + this.tableName + " WHERE payment_id IN (" + Utils.toString( paymentIds ) + ")";
		try( Statement st = this.con.createStatement(); ResultSet rs = st.executeQuery( query ) ) {
			// getFromRS reads all rows itself, so rows are grouped by payment_id here.
			Map<Integer, PaymentInfo> byPayment = new LinkedHashMap<>();
			Map<Integer, Map<String, String>> infoByPayment = new HashMap<>();
			while( rs.next() ) {
				int id = rs.getInt( "payment_id" );
				if ( !byPayment.containsKey( id ) ) {
					byPayment.put( id, new PaymentInfo( rs.getInt( "id" ), id ) );
					infoByPayment.put( id, new HashMap<String, String>() );
				}
				infoByPayment.get( id ).put( rs.getString( "key" ), rs.getString( "value" ) );
			}
			for ( PaymentInfo paymentInfo : byPayment.values() ) {
				paymentInfo.setInfo( infoByPayment.get( paymentInfo.getPaymentId() ) );
				result.add( paymentInfo );
			}
		}

		return result;
	}
}
