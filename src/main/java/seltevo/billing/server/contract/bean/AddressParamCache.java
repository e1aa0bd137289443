/*
 * Keeps an in-memory copy of contract address parameters and of houses, loaded once from two
 * tables, so contracts can be found by house and flat details and houses by street and number
 * without querying the database. getCache builds the single instance under a lock on first use and
 * returns it afterwards. dropCache clears it, so the next getCache call loads the tables again.
 * The constructor fills addressMap and houseMap through addItem and addHouseItem, and findContract
 * and findHouse only read them. Optional values that are missing at load time are left out of each
 * record map and act as wildcards during search.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Кеш адресных параметров договоров и домов
 */
public class AddressParamCache
	extends BGLogger
{
	/**
	 * Lock that guards creation of the single instance.
	 */
	private static final Object mutex = new Object();
	/**
	 * Volatile so that a reference set under the lock, or cleared by dropCache, is seen by threads
	 * that read it outside the lock.
	 */
	private static volatile AddressParamCache cache;

	/**
	 * The connection is used only when a new instance has to be loaded. Later calls ignore it and
	 * get the existing instance.
	 */
	public static AddressParamCache getCache( Connection con ) {
		synchronized( mutex ) {
			if( cache == null ) {
				cache = new AddressParamCache( con );
			}
		}
		return cache;
	}

	/**
	 * Clearing the reference makes the next getCache call read both tables again. Instances
	 * already handed out keep their data.
	 */
	public static final void dropCache() {
		cache = null;
	}

	// hid -> pid -> записи адресов договоров
	private Map<Integer, Map<Integer, List<Map<String, Object>>>> addressMap;
	// street_id -> записи домов
	private Map<Integer, List<Map<String, Object>>> houseMap;

	/**
	 * Load errors are logged and rethrown unchecked, so no cache is published and the next
	 * getCache call loads the tables again.
	 */
	private AddressParamCache( Connection con ) {
		addressMap = new HashMap<>();
		houseMap = new HashMap<>();
		int paramCount = 0;
		int houseCount = 0;
		long time = System.currentTimeMillis();
		try {
			// Each row becomes one record in addressMap, filed under its house id and then its
			// parameter id.
			String query = "SELECT cid, pid, hid, flat, room, pod, floor FROM contract_parameter_type_2";
			try( PreparedStatement ps = con.prepareStatement( query ) ) {
				try( ResultSet rs = ps.executeQuery() ) {
					while( rs.next() ) {
						addItem( rs.getInt( 1 ), rs.getInt( 2 ), rs.getInt( 3 ), rs.getString( 4 ), rs.getString( 5 ), rs.getInt( 6 ), rs.getInt( 7 ) );
						paramCount++;
					}
				}
			}
			query = "SELECT id, street_id, areaid, quarterid, house, frac FROM address_house";
			try( PreparedStatement ps = con.prepareStatement( query ) ) {
				try( ResultSet rs = ps.executeQuery() ) {
					while( rs.next() ) {
						addHouseItem( rs.getInt( 1 ), rs.getInt( 2 ), rs.getInt( 3 ), rs.getInt( 4 ), rs.getInt( 5 ), rs.getString( 6 ) );
						houseCount++;
					}
				}
			}
		} catch( Exception ex ) {
			logError( ex );
			throw new IllegalStateException( "AddressParamCache load failed", ex );
		}
		getLogger().debug( "Rebuild AddressParamCache on {} ms. ( {}/{} record )", System.currentTimeMillis() - time, paramCount, houseCount );
	}

	private void addItem( int contractId, int pid, int hid, String flat, String room, int pod, int floor ) {
		// Nested maps and lists are created on first use, so every house id in addressMap has at
		// least one parameter list holding at least one record.
		Map<Integer, List<Map<String, Object>>> params = addressMap.get( hid );
		if( params == null ) {
			params = new HashMap<Integer, List<Map<String, Object>>>( 5, 0.9f );
			addressMap.put( hid, params );
		}
		List<Map<String, Object>> items = params.get( pid );
		if( items == null ) {
			items = new ArrayList<>();
			params.put( pid, items );
		}
		Map<String, Object> itemMap = new HashMap<String, Object>( 5 );
		itemMap.put( "flat", flat );
		// An empty or null room, and a pod or floor of zero or below, is not stored, so
		// findContract treats that record as matching any requested value.
		if( room != null && room.length() > 0 )
			itemMap.put( "room", room );
		if( pod > 0 )
			itemMap.put( "pod", pod );
		if( floor > 0 )
			itemMap.put( "floor", floor );
		itemMap.put( "cid", contractId );
		items.add( itemMap );
	}

	private void addHouseItem( int id, int streetId, int areaId, int quarterId, int house, String frac ) {
		List<Map<String, Object>> houses = houseMap.get( streetId );
		if( houses == null ) {
			houses = new ArrayList<>();
			houseMap.put( streetId, houses );
		}
		Map<String, Object> itemMap = new HashMap<String, Object>( 5 );
		// house is always stored. frac is stored only when non-null, and area and quarter ids only
		// when positive, so findHouse treats their absence as matching any requested value.
		itemMap.put( "house", house );
		if( frac != null )
			itemMap.put( "frac", frac );
		if( areaId > 0 )
			itemMap.put( "areaId", areaId );
		if( quarterId > 0 )
			itemMap.put( "quarterId", quarterId );
		itemMap.put( "id", id );
		houses.add( itemMap );
	}

	/**
	 * Поиск договоров для адреса и набора параметров договора
	 * 
	 * @param hid
	 *            - Ид дома
	 * @param flat
	 *            - Номер квартиры
	 * @param room
	 *            - Номер комнаты
	 * @param pod
	 *            - Номер подъезда
	 * @param floor
	 *            - Номер этажа
	 * @param parameters
	 *            - Набор кодов параметров, по которым выполняется проверка
	 * @return набор кодов найденных договоров
	 */
	public Set<Integer> findContract( int hid, String flat, String room, int pod, int floor, Set<Integer> parameters ) {
		long time = System.currentTimeMillis();
		Set<Integer> result = new HashSet<Integer>();
		// A house with no loaded records yields an empty set. Otherwise parameters must not be
		// null.
		Map<Integer, List<Map<String, Object>>> params = addressMap.get( hid );
		if( params != null ) {
			for( Map.Entry<Integer, List<Map<String, Object>>> me : params.entrySet() ) {
				// Only records under parameter ids contained in parameters are examined.
				if( parameters.contains( me.getKey() ) ) {
					for( Map<String, Object> itemMap : me.getValue() ) {
						Integer itemPod = (Integer)itemMap.get( "pod" );
						Integer itemFloor = (Integer)itemMap.get( "floor" );
						// A null flat or room, or a pod or floor below 1, switches that criterion
						// off. For example, pod 3 matches a record with pod 3 or with no pod, but
						// not one with pod 2. A non-null room never matches a record stored
						// without a room.
						boolean flag = flat == null ? true : flat.equals( (String)itemMap.get( "flat" ) );
						flag &= room == null ? true : room.equals( (String)itemMap.get( "room" ) );
						flag &= pod < 1 ? true : itemPod == null || itemPod == pod;
						flag &= floor < 1 ? true : itemFloor == null || itemFloor == floor;
						if( flag ) {
							// The set removes duplicates when one contract appears under several
							// parameters or records.
							result.add( (Integer)itemMap.get( "cid" ) );
						}
					}
				}
			}
		}
		getLogger().debug( "FindContract on {} ms. ( {} record )", System.currentTimeMillis() - time, result.size() );
		return result;
	}

	/**
	 * Поиск Ид дома для адреса
	 * 
	 * @param streetId
	 *            - Ид улицы
	 * @param areaId
	 *            - ИД района
	 * @param quarterId
	 *            - ИД квартала
	 * @param house
	 *            - Номер дома
	 * @param frac
	 *            - дробь
	 * @return набор кодов найденных домов
	 */
	public Set<Integer> findHouse( int streetId, int areaId, int quarterId, int house, String frac ) {
		long time = System.currentTimeMillis();
		Set<Integer> result = new HashSet<Integer>();
		// Houses are looked up by street only, and the other criteria are checked record by
		// record.
		List<Map<String, Object>> houses = houseMap.get( streetId );
		if( houses != null ) {
			for( Map<String, Object> itemMap : houses ) {
				Integer itemHouse = (Integer)itemMap.get( "house" );
				Integer itemAreaId = (Integer)itemMap.get( "areaId" );
				Integer itemQuarterId = (Integer)itemMap.get( "quarterId" );
				// A null frac, or a house, area or quarter id below 1, switches that criterion
				// off. For example, house 12 with area 4 matches a record of house 12 with area 4
				// or with no area, but not one with area 5.
				boolean flag = frac == null ? true : frac.equals( (String)itemMap.get( "frac" ) );
				flag &= house < 1 ? true : itemHouse == null || itemHouse == house;
				flag &= areaId < 1 ? true : itemAreaId == null || itemAreaId == areaId;
				flag &= quarterId < 1 ? true : itemQuarterId == null || itemQuarterId == quarterId;
				if( flag ) {
					result.add( (Integer)itemMap.get( "id" ) );
				}
			}
		}
		getLogger().debug( "FindHouse on {} ms. ( {} record )", System.currentTimeMillis() - time, result.size() );
		return result;
	}
}
