/*
 * Server-side web service endpoint for SearchService. searchModules ignores the page argument and
 * returns a result holding one SearchModule with id 1, whose title and class text are built from
 * the entity key.
 */
package ru.seltevo.bgbilling.kernel.search.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.search.common.bean.SearchModule;
import ru.seltevo.bgbilling.kernel.search.common.service.SearchService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.search.common.service.SearchService" )
public class SearchServiceImpl
	extends AbstractService
	implements SearchService
{

	@Override
	public SearchResult<SearchModule> searchModules( String entityKey, Page page )
		throws BGException
	{
		// For entity key "contract" this yields title "Тест contract" and class "Класс contract".
		SearchModule searchModule = new SearchModule().setId( 1 ).setTitle( "Тест " + entityKey ).setClassImpl( "Класс " + entityKey );

		SearchResult<SearchModule> searchResult = new SearchResult<>();
		// The module is added to the list the result already holds.
		searchResult.getList().add( searchModule );

		return searchResult;
	}

	@Override
	public void searchModuleUpdate( SearchModule searchModule )
		throws BGException
	{

	}

	@Override
	public void searchModuleDelete( int searchModuleId )
		throws BGException
	{

	}
}
