/*
 * A right-aligned text field whose document filter admits only digits, plus a leading minus within
 * each inserted piece when the minimum is negative. getValue parses the text as a long, treats
 * unparsable text as 0 and raises the result to the minimum.
 */
package ru.seltevo.bgbilling.client.common.field;

import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле целого числа: ввод только цифр (и минуса, если минимум меньше нуля).
 */
public class BGIntTextField
	extends BGTextField
{
	/**
	 * Long.MIN_VALUE means no minimum was set; minus is then allowed because it is negative.
	 */
	private long minValue = Long.MIN_VALUE;

	public BGIntTextField()
	{
		this( 10 );
	}

	public BGIntTextField( int columns )
	{
		super( columns );
		setHorizontalAlignment( SwingConstants.RIGHT );
		((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter()
		{
			@Override
			public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr )
				throws BadLocationException
			{
				replace( fb, offset, 0, string, attr );
			}

			@Override
			public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
				throws BadLocationException
			{
				// minValue is read on each edit, so setMinValue affects later typing but not text
				// already entered. The pattern tests each inserted piece, not the resulting text.
				if( text == null || text.matches( minValue < 0 ? "-?\\d*" : "\\d*" ) )
				{
					super.replace( fb, offset, length, text, attrs );
				}
			}
		} );
	}

	public void setMinValue( long minValue )
	{
		this.minValue = minValue;
	}

	/**
	 * Значение поля; пустое или неверное - 0 (но не меньше минимума).
	 */
	public int getValue()
	{
		long value;
		try
		{
			value = Long.parseLong( getText().trim() );
		}
		catch( NumberFormatException ex )
		{
			value = 0;
		}
		// With minimum 5 and empty text: max(0, 5) = 5. Without a minimum the lower bound used is
		// Integer.MIN_VALUE.
		return (int)Math.max( value, minValue == Long.MIN_VALUE ? Integer.MIN_VALUE : minValue );
	}

	public void setValue( long value )
	{
		setText( String.valueOf( value ) );
	}
}
