/*
 * Lets the user close several tabs of the main window at once. It lists every tab of
 * BGClientBase.getFrame() as a checkbox, all checked, in a dialog, and on OK removes the checked
 * tabs through the tab pane. With no tabs it does nothing.
 */
package ru.seltevo.bgbilling.client.action;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.BoxLayout;

import ru.seltevo.bgbilling.client.BGClientBase;
import seltevo.billing.module.common.BGTabbedPane;
import javax.swing.JComponent;

/**
 * Закрыть выбранные вкладки главного окна (список с отметками).
 */
public class ActionCloseContracts
	extends AbstractAction
{
	public ActionCloseContracts()
	{
		super( "Закрыть вкладки ..." );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		BGTabbedPane tabbedPane = BGClientBase.getFrame().getTabbedPane();
		List<javax.swing.JPanel> tabs = tabbedPane.getTabList();
		if( tabs.isEmpty() )
		{
			return;
		}
		JPanel list = new JPanel();
		list.setLayout( new BoxLayout( list, BoxLayout.Y_AXIS ) );
		JCheckBox[] boxes = new JCheckBox[tabs.size()];
		for( int i = 0; i < tabs.size(); i++ )
		{
			int index = tabbedPane.indexOfComponent( tabs.get( i ) );
			// The checkbox shows the tab's title; a tab not found in the pane gets its 1-based
			// position instead.
			boxes[i] = new JCheckBox( index >= 0 ? tabbedPane.getTitleAt( index ) : String.valueOf( i + 1 ), true );
			list.add( boxes[i] );
		}
		JPanel panel = new JPanel( new BorderLayout() );
		JScrollPane scroll = new JScrollPane( list );
		// The height is 30 pixels plus 25 per tab, capped at 400: 3 tabs give 105, 20 tabs give
		// 400.
		scroll.setPreferredSize( new java.awt.Dimension( 350, Math.min( 400, 30 + 25 * tabs.size() ) ) );
		panel.add( scroll, BorderLayout.CENTER );
		if( JOptionPane.showConfirmDialog( BGClientBase.getFrame(), panel, "Закрыть вкладки", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
		{
			return;
		}
		// boxes[i] belongs to tabs.get(i) from the list read before the dialog, so the indices
		// stay aligned.
		for( int i = 0; i < tabs.size(); i++ )
		{
			if( boxes[i].isSelected() )
			{
				tabbedPane.removeTab( (JComponent)tabs.get( i ) );
			}
		}
	}
}
