/*
 * Checks how a table model reads cells: for beans through the property named by the column
 * identifier, for JSONObject rows through the key of that name. Setting a cell changes the row
 * object itself.
 */
package ru.seltevo.common.client.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.common.model.IdTitle;

/**
 * Значения колонок модели таблицы: свойство объекта по идентификатору колонки, ключ JSON-объекта.
 */
public class BGTableModelTest
{
	@Test
	public void columnValuesFromBeanAndJson()
		throws Exception
	{
		BGTableModel<IdTitle> beans = new BGTableModel<>( "beans" )
		{
			@Override
			protected void initColumns()
			{
				// addColumnId makes column 0 hold the bean id. The "title" identifier on the next
				// column selects the title property.
				addColumnId();
				addColumn( "Название", -1, 200, -1, "title", true );
			}
		};
		beans.setData( List.of( new IdTitle( 7, "Семь" ) ) );
		assertEquals( 7, beans.getValueAt( 0, 0 ) );
		assertEquals( "Семь", beans.getValueAt( 0, 1 ) );

		// The edit lands on the bean returned by getRows, not on a separate copy.
		beans.setValueAt( "Другое", 0, 1 );
		assertEquals( "Другое", beans.getRows().get( 0 ).getTitle() );

		BGTableModel<JSONObject> json = new BGTableModel<>( "json" )
		{
			@Override
			protected void initColumns()
			{
				// For JSONObject rows the column identifier is used as the key, so "key" reads the
				// value put under "key".
				addColumn( "Ключ", -1, 200, -1, "key", true );
				addColumn( "Флаг", -1, 80, -1, "flag", false );
			}
		};
		json.setData( List.of( new JSONObject().put( "key", "value" ).put( "flag", true ) ) );
		assertEquals( "value", json.getValueAt( 0, 0 ) );
		// колонка без типа - по значению строки (флажок), не через getValue
		assertEquals( Boolean.class, json.getColumnClass( 1 ) );
	}
}
