package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Поиск по адресу
 */
public class SearchContractByAddress extends SearchContractModule {
	/**
	 * Название строки для поиска
	 * @return
	 */
	@Override
	public String getName() {
		return "address";
	}

	/**
	 * Поиск контрактов по адресу
	 * @param con
	 * @param search - флаги к поисковому запросу
	 * @param param - адрес контракта ({streetId}{housenum}{fracnum}{flatnum})
	 * @param date
	 * @return список найденых контрактов
	 */
	@Override
	public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {

		// The date is formatted as SQL text and spliced into the filter rather than bound.
		String sqlDate = TimeUtils.formatSQLDate(date);
		// получение адреса из строки для поиска
		Map<String, String> address = parseAddressFromParam(param);
		// формирование запроса для получения контрактов
		String query = addContractSelectPart() +
						   " INNER JOIN contract_parameter_type_2  AS addr ON contract.id=addr.cid " +
						   " INNER JOIN address_house as house  ON addr.hid=house.id "+
						   " WHERE "+
						   addContractFilter(search, sqlDate) +
						   addWhereQuery(address) +
						   addLimitAndTitleRegexpFilter(search);

		return extractContracts(con, query, address, search.getPatternTitle());
	}

	/**
	 * Парсинг адреса из строки для поиска
	 * @param param
	 * @return
	 */
	private Map<String, String> parseAddressFromParam(String param) {
		// шаблон поиска адреса
		Pattern p = Pattern.compile("(\\{\\d+\\})(\\{\\d+\\})(\\{[\\W\u0410-\u044fA-z0-9]*\\})(\\{\\d+\\})");
		Matcher m = p.matcher(param);

		if (m.find()) {
			// The +1 and -1 strip the surrounding braces from each captured group.
			String streetid = param.substring(m.start(1) + 1, m.end(1) - 1);
			String housenum = param.substring(m.start(2) + 1, m.end(2) - 1);
			String fracnum = param.substring(m.start(3) + 1, m.end(3) - 1);
			String flatnum = param.substring(m.start(4) + 1, m.end(4) - 1);
			Map<String, String> result = new HashMap<>();
			result.put("streetid", streetid);
			result.put("housenum", housenum);
			result.put("fracnum", fracnum);
			result.put("flatnum", flatnum);

			return result;
		}

		// Null makes addWhereQuery add a condition that is always false, so an unparsable address
		// finds nothing.
		return null;
	}

	/**
	 * Добавление условия для WHERE в поисковом запросе
	 * @param values
	 * @return
	 */
	private String addWhereQuery(Map<String, String> values) {
		String result = "";
		if(values != null) {
			// добавление поиска по улице
			String val = values.get("streetid");
			// A zero, missing or unparsable part adds no condition, widening the search.
			if(Utils.parseInt(val) > 0) {
				result += " AND house.street_id=" + val;
			}

			// добавление поиска по номеру дома
			val = values.get("housenum");
			if(Utils.parseInt(val) > 0) {
				result += " AND house.house=" + val;
			}

			// добавление поиска по квартире
			val = values.get("flatnum");
			if(Utils.parseInt(val) > 0) {
				// Matches the flat number with any non-digit text around it, so flat 5 matches
				// "5a" but not "15".
				result += " AND addr.flat REGEXP '^[^[:digit:]]*" + val + "[^[:digit:]]*$'";
			}

			// добавление поиска по дроби
			val = values.get("fracnum");
			if(Utils.notBlankString(val) && !val.equals("0")) {
				// The fraction is the only bound parameter; extractContracts must bind it first,
				// using the same condition.
				result += " AND house.frac=?";
			}

		} else {
			result += " AND 1=0 ";
		}
		return result;
	}



	/**
	 * Получение списка контрактов по запросу
	 * @param con
	 * @param query - строка запроса
	 * @param values - данные адреса
	 * @param patternTitle - шаблон названия
	 * @return List<Contract>
	 */
	private List<Contract> extractContracts(Connection con, String query, Map<String, String> values, String patternTitle) {
		List<Contract> result = new ArrayList<>();

		try (PreparedStatement ps = con.prepareStatement(query)){
			int index = 1;
			// задание параметра для подстановки дроби адреса
			String frac = values !=null? values.get("fracnum"): null;
			// This condition must equal the one in addWhereQuery, or placeholders and values get
			// out of step.
			if(Utils.notBlankString(frac) && !frac.equals("0")) {
				ps.setString(index++, frac);
			}

			// фильтр по заголовку контракта (Regexp)
			if(patternTitle !=null && !patternTitle.isEmpty()) {
				ps.setString(index++, patternTitle);
			}

			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()) {
					Contract contract = new Contract()
							.setId(rs.getInt(1))
							.setTitle(rs.getString(2))
							.setComment(rs.getString(3));
					result.add(contract);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
