/*
 * A right-aligned text field whose document filter drops any insert or replacement containing
 * characters other than digits, minus, dot and comma, and whose getValue parses the text as a
 * BigDecimal.
 */
package ru.seltevo.bgbilling.client.common.field;

import java.math.BigDecimal;

import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле дробного числа: цифры, минус, точка или запятая.
 */
public class BGFloatTextField
	extends BGTextField
{
	public BGFloatTextField()
	{
		this( 10 );
	}

	public BGFloatTextField( int columns )
	{
		super( columns );
		setHorizontalAlignment( SwingConstants.RIGHT );
		((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter()
		{
			@Override
			public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr )
				throws BadLocationException
			{
				// Inserts become zero-length replacements so one check covers both.
				replace( fb, offset, 0, string, attr );
			}

			@Override
			public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
				throws BadLocationException
			{
				// Only the characters are checked, not their order, so "1-2,,3" can be typed and
				// getValue then returns null. A null text, a pure removal, passes.
				if( text == null || text.matches( "[-\\d.,]*" ) )
				{
					super.replace( fb, offset, length, text, attrs );
				}
			}
		} );
	}

	/**
	 * Значение поля; пустое или неверное - null.
	 */
	public BigDecimal getValue()
	{
		try
		{
			// Comma becomes dot, so "12,5" gives 12.5; empty or malformed text throws
			// NumberFormatException, caught below.
			return new BigDecimal( getText().trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException ex )
		{
			return null;
		}
	}
}
