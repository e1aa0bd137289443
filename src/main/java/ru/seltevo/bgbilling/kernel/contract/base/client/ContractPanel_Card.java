/*
 * Cards panel with two nested sub-tabs, the cards view at index 0 and the full card at index 1,
 * that hands setData to whichever sub-tab is selected.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public class ContractPanel_Card extends ContractPanel
{
	private JTabbedPane tabbedPane = new JTabbedPane();

	public ContractPanel_Card( ContractEditor editor ) {
		jbInit();

		tabbedPane.add( new ContractPanel_Card2( editor, this ), "Карточки" );
		tabbedPane.add( new ContractPanel_Card1( editor, this ), "Полная карта" );
	}

	private void jbInit() {
		tabbedPane.addChangeListener( e -> tabbedPane_stateChanged( e ) );

		setLayout( new GridBagLayout() );

		add( tabbedPane,
				new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets( 5, 5, 0, 5 ), 0, 0 ) );
	}

	private void tabbedPane_stateChanged( ChangeEvent e ) {
		int mode = tabbedPane.getSelectedIndex();
		// Only moving to the full card tab reloads it; returning to index 0 leaves the cards view
		// as it was.
		if( mode > 0 ) {
			setData();
		}
	}

	public void setData()
	{
		((ContractPanel)tabbedPane.getSelectedComponent()).trySetData();
	}

	/**
	 * Установка активной закладки на панели. 1 — «Полная карта»;
	 * 2 — «Карточки». Прочие значения игнорируются.
	 * 
	 * @param tab
	 */
	public void setActiveTab(int tab) {
		// Maps the outside numbering to indexes, so 1 selects index 1 and 2 selects index 0; the
		// index check skips reselecting the tab already shown.
		switch( tab ) {
			case 1:
				if (tabbedPane.getSelectedIndex() != 1) {
					tabbedPane.setSelectedIndex( 1 );
				}
				return;
			case 2:
				if (tabbedPane.getSelectedIndex() != 0) {
					tabbedPane.setSelectedIndex( 0 );
				}
				return;
			default:
				return;
		}
	}
}
