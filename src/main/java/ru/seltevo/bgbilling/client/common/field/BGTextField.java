/*
 * Draws a grey prompt over the normal rendering while the field is empty, has a prompt set and is
 * not the focus owner.
 */
package ru.seltevo.bgbilling.client.common.field;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * Текстовое поле с подсказкой в пустом поле.
 */
public class BGTextField
	extends JTextField
{
	private String promptText;

	public BGTextField()
	{
		super();
	}

	public BGTextField( int columns )
	{
		super( columns );
	}

	public BGTextField( String text )
	{
		super( text );
	}

	public void setPromptText( String promptText )
	{
		this.promptText = promptText;
		// Repaints so a new prompt shows immediately.
		repaint();
	}

	@Override
	protected void paintComponent( Graphics g )
	{
		// Painted after super so the prompt sits over the field's background.
		super.paintComponent( g );
		if( promptText != null && getText().isEmpty() && !isFocusOwner() )
		{
			// Draws on a copy of the Graphics so the hint and colour changes stay off the
			// original; the copy is disposed below.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			g2.setColor( Color.GRAY );
			Insets insets = getInsets();
			// Baseline is the top inset plus the font ascent, two pixels right of the left inset.
			g2.drawString( promptText, insets.left + 2, insets.top + g2.getFontMetrics().getAscent() );
			g2.dispose();
		}
	}
}
