/*
 * Builds and runs a configurable set of contract searches over one input split into tokens. A
 * static registry maps each search module's name to a shared instance, filled first with the
 * built-in modules and then with classes listed by installed modules. The constructor reads
 * numbered search settings from a parameter map and resolves each mode name through that registry.
 * findContract feeds each configured search its token and then either intersects or appends the
 * results, depending on the "mode" setting.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class SearchContracts
	extends BGLogger
{
	/**
	 * Shared by every instance and filled only during class initialisation. A module registered
	 * later under the same name replaces the earlier one, so an extension can override a built-in
	 * search.
	 */
	private static final Map<String, SearchContractModule> searchContractMap = new HashMap<>();
	
	/**
	 * Fallback module, used for regime 0 and for any mode name that is not registered.
	 */
	private static final SearchContractModule empty = new SearchContractModuleEmpty();
	
	static
	{
		try
		{
			SearchContractModule search; // генерик-контейнер для поисковых модулей

			search = empty;
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractByTitle();
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractById();
			searchContractMap.put(search.getName().intern(), search);

			search = new SearchContractByComment();
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractByParameter();
			searchContractMap.put(search.getName().intern(), search);

			search = new SearchContractByLogin();
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractByPhone();
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractByEmail();
			searchContractMap.put(search.getName().intern(), search);
			
			search = new SearchContractByAddress();
			searchContractMap.put(search.getName().intern(), search);

			//
			// serverExtension
			//
			List<BGInstalledModule> moduleList = ModuleCache.getInstance().getInstalledModulesList();
			for (BGInstalledModule module : moduleList)
			{
				Map<String, Element> extensionMap = module.getServerExtensionMap();
				// Extensions are looked up under this class's fully qualified name. Each child
				// "search" element names a class that must have a public no-argument constructor.
				if (extensionMap != null && extensionMap.containsKey(SearchContracts.class.getName()))
				{
					for (Element elem : XMLUtils.selectElements(extensionMap.get(SearchContracts.class.getName()), "search"))
					{
						String className = elem.getAttribute("class");
						try
						{
							Object comp = Class.forName(className).getConstructor().newInstance();
							// Objects of any other type are dropped without a log entry.
							if (comp instanceof SearchContractModule)
							{
								search = (SearchContractModule)comp;
								searchContractMap.put(search.getName().intern(), search);
							}
						}
						catch (Exception ex)
						{
							// A failure to create one extension class is logged and the loop moves
							// on, so the remaining extensions still register.
							error("Объект класса поиска для модуля " + module.getName() + " не может быть создан", ex);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any other failure aborts class initialisation, which leaves this class unusable.
			throw new RuntimeException(ex);
		}		
	}
	
	public final SearchContract[] searchContracts;
	
	private final boolean and;

	/**
	 *	Параметры поиска:
	 *	mode: and - договор должен найтись всеми поисками, иначе объединяются результаты всех поисков
	 *	для каждого поиска N (начиная с 1):
	 *		N.type: имя режима поиска
	 *		N.mid: ID модуля
	 *		N.pid: ID параметра
	 *		N.pos: позиция подстроки при вызове
	 *		N.regime: режим поиска
	 *		N.replace: SearchConvertPattern
	 *		N.groups: группы договоров
	 *		N.pattern: шаблон названия договора
	 *		N.no.contract.period.check: не использовать проверку на то что договор действителен
	 */
	public SearchContracts(Map<String, String> params)
	{
		SearchContract[] searchContracts = loadSearchContracts(params);
		// Only the exact value "and" selects intersection. A missing or different value means the
		// results are appended.
		boolean and = "and".equals(params.get("mode"));
		
		this.searchContracts = searchContracts;
		this.and = and;
	}
	
	/**
	  * Находит все подходящие по фильтру договоры.
	  *
	  * @param con
	  * @param date
	  * @param tokens
	  * @return
	  */
	 public final List<Contract> findContract(final Connection con, final Calendar date,
														   final String[] tokens, final StringBuilder report)
	{
		List<Contract> result = new ArrayList<>();
		
		try
		{
			boolean first = true;
			for (SearchContract s : searchContracts)
			{
				// pos is a 1-based index into tokens. A search whose position lies past the end of
				// the input is skipped and does not clear the first flag.
				if (s.pos <= tokens.length)
				{
					String param = tokens[s.pos - 1];
					
					List<Contract> subResult = s.findContract(con, param, date, report);
					
					if (and)
					{
						// In AND mode a single empty search decides the outcome, so the later
						// searches are not run.
						if (subResult.size() == 0)
						{
							return Collections.emptyList();
						}
						else
						{
							if (first)
							{
								result.addAll(subResult);
							}
							else
							{
								// Keeps only contracts equal, by Contract.equals, to one in the
								// new sub-result. For example, [1,2,3] followed by [2,3,4] leaves
								// [2,3].
								Set<Contract> forRemove = new HashSet<>();
								for (Contract contract : result)
								{
									if (!subResult.contains(contract))
										forRemove.add(contract);
								}
								result.removeAll(forRemove);
							}
						}
					}
					else
					{
						// In OR mode the lists are simply appended, so a contract found by two
						// searches appears twice.
						result.addAll(subResult);
					}
					first = false;
				}
			}
		}
		catch (Exception e){ e.printStackTrace();}
		
		return result;
	}
	
	public boolean isAndSearch()
	{
		return and;
	}

	/**
	 * Находит и загружает параметры поиска
	 * @param params
	 * @return
	 */
	public SearchContract[] loadSearchContracts(Map<String, String> params)
	{
		List<SearchContract> result = new ArrayList<SearchContract>();

		// Searches are numbered from 1 and read until the first missing N.type key. A gap, such as
		// 1 and 3 without 2, stops after search 1.
		int i = 1;
		String mode;
		// нашли номер поиска
		while ((mode = params.get(i+".type")) != null)
		{
			int pid = Utils.parseInt(params.get(i+".pid"), 0);
			int moduleId = Utils.parseInt(params.get(i+".mid"), 0);
			int pos = Utils.parseInt(params.get(i+".pos"), 0);
			// Unset values default to 0, except regime, which defaults to 1 so that a search is
			// active unless explicitly set to 0.
			int regime = Utils.parseInt(params.get(i+".regime"), 1);
			String replace = params.get(i+".replace");
			String groupsStr = params.get(i+".groups");
			long groups = groupsStr != null ? Utils.enumToMask(groupsStr): 0;
			String patternTitle = params.get(i + ".pattern");
			// The setting is inverted here: the period check stays on unless the key equals 1.
			boolean noContractPeriodCheck = Utils.parseInt(params.get(i+".no.contract.period.check")) == 1;

			SearchContractModule search;
			
			// режим 0 - пустой поиск
			if (regime == 0)
				search = empty;
			else
				search = getSearchContractModule(mode);
				
			SearchConvertPattern[] conv = SearchConvertPattern.getPatterns(replace);
			SearchContract s = new SearchContract(search, moduleId, pid, pos, conv, regime,
				groups, patternTitle, !noContractPeriodCheck);
			result.add(s);
			i++;
		}
		SearchContract[] ar = new SearchContract[result.size()];
		return result.toArray(ar);
	}
	
	
	public SearchContractModule getSearchContractModule(String mode)
	{
		SearchContractModule result;
		if ((result = searchContractMap.get(mode)) != null)
			return result;

		// An unknown name does not fail loading. The search is kept but runs the empty module.
		getLogger().warn("SearchContract: can't find search mode: '" + mode + "'");
		return empty;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("mode= " + (and ? "and\n" : "or\n") );
		for (SearchContract s : searchContracts)
		{
			sb.append(s.toString());
			sb.append("\n\n");
		}
		return sb.toString();
	}
}
