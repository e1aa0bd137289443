/*
 * Places a label to the left of a control with a 5 px gap, and ties the label to the control with
 * setLabelFor.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Поле с подписью слева.
 */
public class BGLabeledControl
	extends JPanel
{
	public BGLabeledControl( JComponent control, String label )
	{
		super( new BorderLayout( 5, 0 ) );
		JLabel jLabel = new JLabel( label );
		jLabel.setLabelFor( control );
		add( jLabel, BorderLayout.WEST );
		add( control, BorderLayout.CENTER );
	}
}
