/*
 * Holds one login limit from user_login_limit_{moduleId}, together with its hour, day and month
 * rules from user_login_condition_{moduleId}, and answers access questions for it. Construction
 * loads the row; for service or money amount limits it seeds the remainder from param1, then
 * subtracts what the login_account tables already show as used in the current day or month.
 * isConditionWorking tells whether the limit applies at a given time, canComeIn turns that into an
 * allow or deny decision, and getRests computes and optionally deducts the remaining amount,
 * resetting it when the day or month changes. service_rest, money_rest and last_call are mutable
 * state shared by these calls, and only the initial load is synchronized.
 */
package seltevo.billing.server.processor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class LC_LoginServiceCondition {
	/**
	 * These codes are compared with param2 as strings, so "0" means a monthly period and "1" a
	 * daily one.
	 */
	public final static int FOR_MONTH = 0;
	public final static int FOR_DAY = 1;
	
	/**
	 * Read from type_con; it stays 0, which matches no condition constant, if the limit row is
	 * missing.
	 */
	private int conditionType = 0;
	private String param1;
	private String param2;
	
	private Calendar date1; //начало знчения dateFrom
	private Calendar date2; //конец знчения dateTo
	
	private int id = 0; //id condition'а из таблицы user_login_limit_X
	private int moduleId = 0; //код модуля
	private int lid = 0; //у какого параметра (user, contract)	(для считывания остатков с таблицы login_account_{moduleId})
	/**
	 * Parsed from the comma-separated sid column; sidsString holds the same ids for the SQL IN
	 * clause and the log, defaulting to "0".
	 */
	private List<Integer> sids = new ArrayList<Integer>(); // для каких услуг применяется данное ограничение
	private String sidsString = "0";
	
	/**
	 * Compared with each new call's time in getRests to detect a new day or month.
	 */
	private Calendar last_call = null; //время последнего вызова limit'а
	 
	private long service_rest = 0; //остаток времени/ед.услуги
	private float money_rest = 0F; // остаток денег
	
	/**
	 * Values of the type_con column, which selects how param1 and param2 are read in canComeIn and
	 * getRests.
	 */
	public final static int PHONE_CONDITION = 1;
	public final static int TIME_CONDITION = 2;
	public final static int SERVICE_AMOUNT_CONDITION = 3;
	public final static int MONEY_AMOUNT_CONDITION = 4;	
	public final static int FROM_PHONE_CONDITION = 5;
	
	
	/**
	 * An empty list means no time restriction, so the limit applies at every moment.
	 */
	private List<LC_TimeCondition> time_conditions = new ArrayList<LC_TimeCondition>();

	
	
		
	/**
	 * Queries the database right away; con is used only during construction, while later amount
	 * sums take a pooled connection.
	 */
	public LC_LoginServiceCondition(int id, int moduleId, Connection con){
		this.id = id;
		this.moduleId = moduleId;
		startInit(con);
	}
	
	
	
	private synchronized void startInit(Connection con) {
		initCondition(con);
		if(conditionType == SERVICE_AMOUNT_CONDITION 
				|| conditionType == MONEY_AMOUNT_CONDITION){
			// setAmount must run before initAmount, because initAmount subtracts the used amount
			// from the full limit it sets.
			setAmount();
			initAmount();
		}
	}



	/*
	 * устанавливает полученное значение в service_rest или money_rest
	 * в зависимости от типа условия
	 */
	private void setAmount(){
		if(conditionType == SERVICE_AMOUNT_CONDITION){
			service_rest = Utils.parseLong(param1, 0L);
		} else if(conditionType == MONEY_AMOUNT_CONDITION){
			// param1 holds money in hundredths, so "1500" gives a limit of 15.0; an unparsable
			// value gives 0.
			money_rest = Utils.parseFloat(param1, 0F) / 100F;
		}
	}
	

	/*
	 * сумма, вычисленная здесь, вызвется сразу при старте системы!
	 * необходимо вычислить сумму actionов начиная с 1-го числа данного месяца до date (current time)
	 * чтобы сразу же отнять от service_rest/money_reset
	 */
	private void initAmount(){
		Map<String, Object> sums = null;
		// A param2 other than "0" or "1" leaves sums null, so no usage is subtracted.
		if((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) 
				&& param2.equals(FOR_MONTH + "")){
			/*
			 * суммируем все за период: месяц, начиная с 1-го числа по сегодняшнее
			 */			
			sums = sumAmountForLast(new GregorianCalendar(), 1);
		} else if((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) 
				&& param2.equals(FOR_DAY + "")){
			sums = sumAmountForLast(new GregorianCalendar(), 0);
		}
		if(sums != null){
			/*
			 * отнимаем вычисленную сумму остатка
			 */
			service_rest -= (Long)sums.get("service");
			// The remainder is clamped at zero; for example a limit of 100 with 130 already used
			// leaves 0, not -30.
			money_rest -= (Float)sums.get("money");
			if(service_rest < 0){
				service_rest = 0;
			}
			if(money_rest < 0){
				money_rest = 0;
			}
		}		
	}
	
	
	/*
	 * период день (day_or_month == 0): считает с этого дня
	 * период месяц (иначе): считает с 1 дня этого месяца
	 */
	private Map<String, Object> sumAmountForLast(Calendar date, int day_or_month){
		Map<String, Object> result = new HashMap<String, Object>();
		float sum_money = 0F;
		long sum_service = 0;
		// Usage is stored in one table per module and calendar month, named from the date's yyyyMM
		// form, so only the current month's table is read.
		String table_name = "login_account_" + moduleId + "_" + 
				TimeUtils.format(date.getTime(), "yyyyMM");
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		
		
		// A separate pooled connection, released in finally whatever the outcome.
		final Connection con = Setup.getSetup().getDBConnectionFromPool();
		try{			
			// When the monthly table is missing or no service id was parsed, both sums stay 0.
			if(ServerUtils.tableExists(con, table_name) && !sids.isEmpty()){										
				final String query_m = "SELECT * FROM " + table_name + " WHERE lid=" + lid +
											" AND sid IN ( " + sidsString + " )";
				// For a daily period only rows whose dm equals today's day of month are summed.
				final String query_d = query_m + " AND dm=" + date.get(Calendar.DAY_OF_MONTH);				
				try(Statement st = con.createStatement();
					final ResultSet rs = st.executeQuery((day_or_month == 0) ? query_d : query_m)) {
					
					if(time_conditions.size() == 0){
						while(rs.next()){
							sum_money += rs.getFloat("sum");
							sum_service += rs.getLong("amount");
						}
					} else {
						// Each rule whose month matches scans the whole result again from the
						// first row, adding rows whose day and hour pass that rule.
						for(LC_TimeCondition tc : time_conditions){
							if(tc.check_month(month)){								
								if(rs.first()){
									do{
										if(tc.check(year, month, rs.getInt("dm"), rs.getInt("hh"))){
											sum_money += rs.getFloat("sum");
											sum_service += rs.getLong("amount");
										}
									} while(rs.next());
								}

							}
						}
					}					
				}
				
			}
			
		} catch(Exception ex){
			ex.printStackTrace();
			LogManager.getLogger().error("sids='{}'", sidsString);
		} finally {
			ServerUtils.closeConnection(con);
		}
		result.put("service", sum_service);
		result.put("money", sum_money);
		return result;
	}
	
	//time_access/phone_access/money_amount/service_amount
	//return true, если conditionType будет работать в эту минуту
	public boolean isConditionWorking(Hashtable<String, ?> params){		
		// The caller must put a Calendar under "time"; without it the limit is treated as not
		// working.
		Calendar time = (Calendar)params.get("time");
		if(time == null){
			return false;
		}
		time = TimeUtils.clear_MIN_MIL_SEC(time);
		// With no time rules the limit always applies, even outside date1 and date2, because this
		// return comes before the date check.
		if(time_conditions.size() == 0){
			return true;
		}
		// Outside the date1 to date2 window, with each bound optional, the limit does not apply.
		if((date1 != null && TimeUtils.dateBefore(time, date1)) ||
				(date2 != null && TimeUtils.dateBefore(date2, time))){			
			return false;			
		}
		for(LC_TimeCondition tc : time_conditions){
			// One rule must accept both the time and its month; rules are alternatives, so any
			// single match is enough.
			if(tc.check(time) && tc.check_month(time.get(Calendar.MONTH))){				
				return true;
			}
		}
		return false;
	}
	
	
	public boolean canComeIn(Hashtable<String, Object> params, boolean access){
		// The incoming access is returned unchanged for other condition types and when the phone
		// key is absent.
		boolean result = access;
		if(conditionType == PHONE_CONDITION){
			String phone = (String)params.get("phone");
			if(phone != null){
				// param2 is either an exact phone number or "*" for any number; param1 "0" grants
				// access and any other value denies it.
				if(param2.equals(phone) || param2.equals("*")){
					result = param1.equals("0");					
				}				
			}
		} else if(conditionType == FROM_PHONE_CONDITION){
			String phone = (String)params.get("from_phone");
			if(phone != null){
				if(param2.equals(phone) || param2.equals("*")){
					result = param1.equals("0");
				}
			}
		} else if(conditionType == TIME_CONDITION){			
			result = param1.equals("0");
		} else if(conditionType == SERVICE_AMOUNT_CONDITION
				|| conditionType == MONEY_AMOUNT_CONDITION){
			//если остаток, в конце концов, больше нуля денег, то пускаем
			params.put("need_service", 1L);
			params.put("need_money", 1F);
			Hashtable<String, Object> rests = getRests(params, false);
			Long serv = (Long)rests.get("service");
			Float money = (Float)rests.get("money");
			// Both parts must stay above zero; for a money limit with 0.5 left, min(1, 0.5) gives
			// 0.5, so access is allowed, while the other part just echoes the probe value 1.
			result = serv != null && money != null && serv > 0 && money > 0F;
		}
		return result;
	}
	
	
	/*
	 * возвращает остаток service и money после пользования услугой
	 * остаток может быть 0, если все съели!
	 */
	public Hashtable<String, Object> getRests(Hashtable<String, Object> params, boolean subst){
		// Both need values must be present, or unboxing them throws NullPointerException.
		Float need_money = (Float)params.get("need_money");	
		Long need_service = (Long)params.get("need_service");
		
		float money_result = need_money;
		long service_result = need_service;
		
		// A time condition with param2 "1" applies to every service: param1 "1" yields zero
		// remainders, and otherwise the needs pass through unchanged.
		if(conditionType == TIME_CONDITION && param2.equals("1")){
			if(param1.equals("1")){
				money_result = 0;
				service_result = 0;
			} else { //везде разумеется, без ограничений
				money_result = need_money;
				service_rest = need_service;	
			}			
		} else {
			
			// Must be present in params; it is dereferenced for the reset check and cloned into
			// last_call.
			Calendar time = (Calendar)params.get("time");
			
			
			// The full limit is restored when the month (FOR_MONTH) or the date (FOR_DAY)
			// differs from the previous call; the first call never restores it. A call on the 31st
			// followed by one on the 1st resets a daily limit.
			if((param2.equals(String.valueOf(FOR_MONTH)) && last_call != null &&
					time.get(Calendar.MONTH) != last_call.get(Calendar.MONTH)) ||
					(param2.equals(String.valueOf(FOR_DAY)) && last_call != null &&
					(time.get(Calendar.DAY_OF_YEAR) != last_call.get(Calendar.DAY_OF_YEAR) ||
					time.get(Calendar.YEAR) != last_call.get(Calendar.YEAR)))){
				//обрабатываем дату изменения остатка
				//если старая дата не равна новой, то начисляем новый остаток	
				setAmount();
			}

			if(conditionType == MONEY_AMOUNT_CONDITION){
				// The grant is capped by the remainder; for example a need of 3.0 with 2.0 left
				// returns 2.0, and with subst the remainder drops to 0.
				money_result = Math.min(need_money, money_rest);
				if(subst){
					money_rest -= money_result;
				}
			} else if(conditionType == SERVICE_AMOUNT_CONDITION){
				service_result = Math.min(need_service, service_rest);
				if(subst){
					service_rest -= service_result;
				}
			}
			
			// Cloned so that later changes to the caller's Calendar do not move the stored last
			// call.
			last_call = (Calendar)time.clone();
		}
		
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("service", service_result);
		result.put("money", money_result);
				
		return result;				
	}
	
	
	/**
	 * If no limit row has the id, fields keep their defaults, and the time rules are still loaded
	 * by the same id.
	 */
	private void initCondition(Connection con){	
	    
		try {
			String table_name = "user_login_limit_" + moduleId;
			final String query = "SELECT * FROM " + table_name + " WHERE id=?";
			try(PreparedStatement ps = con.prepareStatement(query)){
				ps.setInt(1, id);
				try(ResultSet rs = ps.executeQuery()) {
					if(rs.next()){
						// Both bounds are passed through TimeUtils.clear_MIN_MIL_SEC, as the call
						// time is in isConditionWorking, so comparisons use the same precision.
						if(rs.getDate("date1") !=  null){
							date1 = new GregorianCalendar();
							date1.setTime(rs.getDate("date1"));
							date1 = TimeUtils.clear_MIN_MIL_SEC(date1);
						}
			            if(rs.getDate("date2") != null) {
			            	date2 = new GregorianCalendar();
			            	date2.setTime(rs.getDate("date2"));
			            	date2 = TimeUtils.clear_MIN_MIL_SEC(date2);
			            }
			            param1 = rs.getString("param1");
			            param2 = rs.getString("param2");
			            String s = rs.getString("sid");
			            if( s!=null){
			                StringBuffer buf = new StringBuffer();
			                StringTokenizer stTokenizer = new StringTokenizer(s, ",");
			                while( stTokenizer.hasMoreTokens()){
			                    // A token that is not an integer is skipped silently; for example
			                    // "3, x ,5" gives sids 3 and 5 and sidsString "3, 5".
			                    try{
			                        String sidString = stTokenizer.nextToken().trim();
			                        sids.add(Integer.valueOf(sidString));
			                        //для сообщения в логе
			                        if(buf.length() > 0){
			                        	buf.append(", ");
			                        }
			                        buf.append(sidString);
			                    }catch(Exception e){}
			                }
			                sidsString = buf.toString();
			            }
			            
			            lid = rs.getInt("lid");
			            conditionType = rs.getInt("type_con");
					}
				}
			}
			
			
			
			table_name = "user_login_condition_" + moduleId;
			final String query2 = "SELECT * FROM " + table_name + " WHERE llid=?";
			try(PreparedStatement ps = con.prepareStatement(query2)) {
				ps.setInt(1, id);
				try(ResultSet rs = ps.executeQuery()) {
				     while(rs.next()){
				    	 // Arguments are the month, day of week, day of month and hour columns, in
				    	 // that order.
				    	 time_conditions.add(new LC_TimeCondition(rs.getInt("mm"), rs.getInt("dw"), rs.getInt("dm"), rs.getInt("hh")));
				     }
				}
			}				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}



	public boolean workForServiceId(int sid) {
		// A time condition with param2 "1" covers every service id; other conditions cover only
		// the parsed sids.
		return ((conditionType == TIME_CONDITION && param2.equals("1")) || sids.contains(sid));
	}

	/**
	 * @deprecated use {@link #workForServiceId(int)}
	 */
	@Deprecated
	public boolean workForServiceID(int sid) {
		return workForServiceId(sid);
	}


	public int getConditionType() {
		return conditionType;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + "; ");
		sb.append("sids: " + sidsString + "; ");
		sb.append("type: ");
		// FROM_PHONE_CONDITION has no case here, so nothing follows "type: " for it.
		switch(conditionType){
		case(PHONE_CONDITION): sb.append("PHONE_ACCESS"); break;
		case(TIME_CONDITION): sb.append("TIME_ACCESS"); break;
		case(SERVICE_AMOUNT_CONDITION): sb.append("TIME_AMOUNT"); break;
		case(MONEY_AMOUNT_CONDITION): sb.append("MONEY_AMOUNT"); break;
		}
		sb.append("; ");
		sb.append("param1: " + param1 + " param2: " + param2);
		sb.append("\n\ttime_cinditions: " + time_conditions.size());
		return sb.toString();
	}

}
