package ru.seltevo.bgbilling.kernel.directory.tariff.client;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;

/**
 * Справочник дерева тарифа, загружаемый клиентом для кода модуля (loadDir); элементы в items.
 */
public abstract class DefaultDirectory
	extends Directory
{
	protected List<IdTitle> items = new ArrayList<>();

	/**
	 * Загрузка элементов справочника модуля moduleId в items.
	 */
	protected abstract void loadDir( int moduleId )
		throws Exception;

	/**
	 * Добавление значения; код нового элемента или -1, если справочник не изменяется.
	 */
	public abstract int addValue( String value );

	public abstract void removeValue( int code );

	protected Document getDoc( Request request )
	{
		return TransferManager.getDocument( request );
	}

	@Override
	public List<IdTitle> getItems()
	{
		// Returns the live list. loadDir and callers change it directly, and getValue sees those
		// changes.
		return items;
	}

	@Override
	public void setItems( List<? extends IdTitle> items )
	{
		// Copies the list, so later changes to the caller's list do not reach the directory.
		this.items = new ArrayList<>( items );
	}

	@Override
	public String getValue( int id )
	{
		// Linear scan. When ids repeat, the first match wins; null means the id is absent.
		for( IdTitle item : items )
		{
			if( item.getId() == id )
			{
				return item.getTitle();
			}
		}
		return null;
	}
}
