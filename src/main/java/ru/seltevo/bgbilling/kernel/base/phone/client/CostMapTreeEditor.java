/*
 * Panel that shows the cost map selected in serviceConfig's table as a CostMapTree, with a title
 * and popup actions. setData loads the tree and opens the panel only when loading succeeds; add
 * and edit open a small code and price dialog, and every change goes through the tree's saveItem
 * or removeItem, which write through the subclass and reload.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Коды и цены карты цен, выбранной в списке: дерево кодов с добавлением, правкой и удалением.
 */
public class CostMapTreeEditor
	extends BGUPanel
{
	private final ServiceConfigCostMap serviceConfig;

	/**
	 * May be null; jbInit and setData skip their tree work in that case.
	 */
	private final CostMapTree tree;

	private final JLabel title = new JLabel();

	public CostMapTreeEditor( ServiceConfigCostMap serviceConfig, CostMapTree tree )
	{
		super( new GridBagLayout() );
		this.serviceConfig = serviceConfig;
		this.tree = tree;
		setName( "tree" );
		build();
	}

	@Override
	protected void jbInit()
	{
		setBorder( new BGTitleBorder( " Карта цен " ) );
		if( tree != null )
		{
			tree.setComponentPopupMenu( getActionsPopupMenu() );
		}
		add( title, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		add( new JScrollPane( tree ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets( 0, 3, 3, 3 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new DefaultAction( this, "ok", "OK" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
			{
				performActionClose();
			}
		};

		// A new item starts with the selected node's code, so the user extends that prefix: with
		// "7" selected the field opens as "7" and can be typed on to "7495". With nothing selected
		// it starts empty.
		new BGActionItemAdd( this, e -> {
			CostMapItem parent = tree.getSelectedItem();
			CostMapItem item = new CostMapItem();
			item.setCode( parent != null ? parent.getCode() : "" );
			editItem( item );
		} );

		// The selected item is edited in place and then saved; the reload after saving replaces
		// every node anyway.
		new BGActionItemEdit( this, e -> {
			CostMapItem item = tree.getSelectedItem();
			if( item != null )
			{
				editItem( item );
			}
		} );

		new BGActionItemDelete( this, e -> {
			CostMapItem item = tree.getSelectedItem();
			if( item != null && BGSwingUtilites.confirmDelete( "код", item.getCode() ) )
			{
				tree.removeItem( item );
			}
		} );
	}

	/**
	 * Открыть карту цен, выбранную в списке.
	 */
	public void setData()
	{
		CostMap costMap = serviceConfig.table.model.getSelectedRow();
		if( costMap == null || tree == null )
		{
			return;
		}
		// tryCall returns whether loading went through; the title is set and the panel opened only
		// on success.
		if( tryCall( () -> tree.setData( costMap.getId() ) ) )
		{
			title.setText( costMap.getTitle() );
			performActionOpen();
		}
	}

	private void editItem( CostMapItem item )
		throws Exception
	{
		BGTextField code = new BGTextField( item.getCode() );
		// toPlainString avoids exponent form, so a price of 1E+1 shows as "10"; a null price shows
		// an empty field.
		BGTextField cost = new BGTextField( item.getCost() != null ? item.getCost().toPlainString() : "" );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Код:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		panel.add( code, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets( 3, 0, 3, 3 ), 150, 0 ) );
		panel.add( new JLabel( "Цена:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		panel.add( cost, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets( 3, 0, 3, 3 ), 150, 0 ) );

		if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Код карты цен", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
		{
			return;
		}
		// A blank code is rejected after OK and nothing is saved; the user has to start the add or
		// edit again.
		if( code.getText().isBlank() )
		{
			ClientUtils.showErrorMessageDialog( "Введите код" );
			return;
		}

		item.setCode( code.getText().trim() );
		// A comma is accepted as the decimal separator, so "1,50" becomes 1.50, and a blank price
		// is stored as null. Other non-numeric text throws NumberFormatException before anything
		// is saved.
		item.setCost( cost.getText().isBlank() ? null : new BigDecimal( cost.getText().trim().replace( ',', '.' ) ) );
		tree.saveItem( item );
	}
}
