package ru.seltevo.common.client;

import java.util.List;

import ru.seltevo.common.function.TryClientReturn;

/**
 * Выпадающий список, который заполняется поставщиком данных при refresh().
 */
public class BGUComboBoxRefresh<T>
	extends BGUComboBox<T>
{
	private TryClientReturn<List<T>> supplier;

	public BGUComboBoxRefresh()
	{
		super();
	}

	public void setSupplier( TryClientReturn<List<T>> supplier )
	{
		this.supplier = supplier;
	}

	/**
	 * Перечитать элементы; выбранный элемент сохраняется, если он есть в новом списке.
	 */
	public void refresh()
	{
		// Without a supplier, refresh does nothing.
		if( supplier != null )
		{
			// A null result, including the null fallback passed here, keeps the current items
			// unchanged.
			List<T> data = TryClientReturn.call( supplier, null );
			if( data != null )
			{
				setData( data );
			}
		}
	}
}
