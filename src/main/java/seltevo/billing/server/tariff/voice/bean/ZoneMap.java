/*
 * Holds a zone map, an id and title from IdTitle plus its list of map items; the setters are
 * overridden to return ZoneMap so calls chain, e.g. new
 * ZoneMap().setId(1).setTitle(t).setItemList(items).
 */
package seltevo.billing.server.tariff.voice.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Соответствие зона->код страны.
 * 
 * 
 */
public class ZoneMap
	extends IdTitle
{
	private List<ZoneMapItem> itemList;

	public List<ZoneMapItem> getItemList()
	{
		return itemList;
	}

	@Override
	public ZoneMap setId(int id)
	{
		super.setId(id);
		return this;
	}

	/**
	 * Stores the given list itself, so later changes to that list show through getItemList.
	 */
	public ZoneMap setItemList(List<ZoneMapItem> itemList)
	{
		this.itemList = itemList;
		return this;
	}

	@Override
	public ZoneMap setTitle(String title)
	{
		super.setTitle(title);
		return this;
	}
}
