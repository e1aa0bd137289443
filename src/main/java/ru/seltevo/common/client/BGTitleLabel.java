/*
 * Label whose default font is derived to bold, keeping its family and size.
 */
package ru.seltevo.common.client;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Подпись-заголовок (полужирная).
 */
public class BGTitleLabel
	extends JLabel
{
	public BGTitleLabel( String text )
	{
		super( text );
		setFont( getFont().deriveFont( Font.BOLD ) );
	}
}
