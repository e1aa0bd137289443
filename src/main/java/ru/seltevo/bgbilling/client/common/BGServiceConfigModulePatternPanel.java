/*
 * Edits "key=value" configuration text as a two-column table. setDataPatternTable parses text into
 * KeyValue rows, either replacing or merging with the current rows. getTextConfig writes the rows
 * back out as lines. The stored module and module id are only returned by getters and play no part
 * in the table.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Конфигурация "ключ=значение" таблицей: строки текста разбираются в таблицу, таблица - обратно в текст.
 */
public class BGServiceConfigModulePatternPanel
	extends JPanel
{
	/**
	 * Two editable string columns, bound to the "key" and "value" identifiers of each KeyValue
	 * row.
	 */
	private final BGTableModel<KeyValue> model = new BGTableModel<KeyValue>( "configPattern" )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Параметр", String.class, 100, 250, -1, "key", true, true, null );
			addColumn( "Значение", String.class, 100, 400, -1, "value", true, true, null );
		}
	};

	private String module;
	private int moduleId;

	public BGServiceConfigModulePatternPanel()
	{
		super( new BorderLayout() );
		add( new JScrollPane( new BGUTable( model ) ), BorderLayout.CENTER );
	}

	public void init( String module, int moduleId )
	{
		this.module = module;
		this.moduleId = moduleId;
	}

	public String getModule()
	{
		return module;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	/**
	 * Строки key=value текста в таблицу (пустые строки и комментарии # пропускаются);
	 * replace - заменить строки таблицы, иначе добавить к ним (одноименные заменяются).
	 */
	public void setDataPatternTable( String text, boolean replace )
	{
		// In merge mode it works on a copy, so the model changes only once setData is called.
		List<KeyValue> rows = replace ? new ArrayList<>() : new ArrayList<>( model.getRows() );
		if( text != null )
		{
			// Accepts both LF and CRLF line ends.
			for( String line : text.split( "\r?\n" ) )
			{
				String trimmed = line.trim();
				int index = trimmed.indexOf( '=' );
				// index <= 0 also skips lines with no '=' or a leading '='. For example, "=x" is
				// skipped, and "a = b=c" gives key "a" and value "b=c".
				if( trimmed.isEmpty() || trimmed.startsWith( "#" ) || index <= 0 )
				{
					continue;
				}
				String key = trimmed.substring( 0, index ).trim();
				// A repeated key removes the earlier row, so the last occurrence wins and moves to
				// the end of the list.
				rows.removeIf( row -> row.getKey().equals( key ) );
				rows.add( new KeyValue( key, trimmed.substring( index + 1 ).trim() ) );
			}
		}
		model.setData( rows );
	}

	/**
	 * Текст конфигурации из таблицы.
	 */
	public String getTextConfig()
	{
		StringBuilder result = new StringBuilder();
		for( KeyValue row : model.getRows() )
		{
			// Rows with a null or blank key are dropped; comments and blank lines from the parsed
			// text are not kept.
			if( row.getKey() != null && !row.getKey().isBlank() )
			{
				// A null value is written as "a=", and every line ends with '\n', including the
				// last.
				result.append( row.getKey().trim() ).append( '=' ).append( row.getValue() == null ? "" : row.getValue() ).append( '\n' );
			}
		}
		return result.toString();
	}
}
