/*
 * Row of a pattern choice table: the id and title are copied from an IdTitle at construction, and
 * the mutable selected flag is reset and set by the click handler in PatternBaseTabPanel so that
 * only one row is marked.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.common.model.IdTitle;

/**
 * Строка таблицы выбора шаблона: код, название и признак выбора.
 */
public class PatternTableModelItem
{
	private final int id;
	private final String title;
	private boolean selected;

	public PatternTableModelItem( IdTitle item )
	{
		this.id = item.getId();
		this.title = item.getTitle();
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}
}
