/*
 * Checkbox list. Each BGUListItem carries its own selected flag, which CheckListCellRenderer draws
 * and a click on its row toggles; All and None set every flag. The marks are read back as integer
 * ids or a comma-joined id string and can be set from such a string. The list's own selection
 * model plays no part in this.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;
import seltevo.billing.module.common.CheckListCellRenderer;

/**
 * Список с отметками (BGUListItem.isSelected) и кнопками "все"/"ничего"; отмеченные коды - через запятую.
 */
@SuppressWarnings( "rawtypes" )
public class BGControlPanelListSelect
	extends JPanel
{
	private final BGUList<BGUListItem> list = new BGUList<>();

	public BGControlPanelListSelect()
	{
		// Eight visible rows by default.
		this( 8 );
	}

	public BGControlPanelListSelect( int visibleRows )
	{
		super( new GridBagLayout() );
		list.setVisibleRowCount( visibleRows );
		list.setCellRenderer( new CheckListCellRenderer<>() );
		list.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				int index = list.locationToIndex( e.getPoint() );
				// locationToIndex maps a click below the last row to the last index, so the
				// cell-bounds check makes such clicks do nothing; clicks are also ignored while
				// the list is disabled.
				if( index >= 0 && list.isEnabled() && list.getCellBounds( index, index ).contains( e.getPoint() ) )
				{
					BGUListItem item = list.getModel().getElementAt( index );
					item.setSelected( !item.isSelected() );
					// The flag lives inside the item and is not reported to the list model, so the
					// list is repainted by hand.
					list.repaint();
				}
			}
		} );
		JButton all = new JButton( "Все" );
		all.addActionListener( e -> setAll( true ) );
		JButton none = new JButton( "Ничего" );
		none.addActionListener( e -> setAll( false ) );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
		buttons.add( all );
		buttons.add( none );
		add( new JScrollPane( list ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( buttons, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private void setAll( boolean selected )
	{
		// Iterates getData, so every item's flag changes, visible or not.
		for( BGUListItem item : list.getData() )
		{
			item.setSelected( selected );
		}
		list.repaint();
	}

	public BGUList<BGUListItem> getList()
	{
		return list;
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		// Only the list follows the panel's enabled state; the All and None buttons are not
		// changed here.
		list.setEnabled( enabled );
	}

	/**
	 * Коды отмеченных элементов.
	 */
	public List<Integer> getListIds()
	{
		List<Integer> result = new ArrayList<>();
		for( BGUListItem item : list.getData() )
		{
			if( item.isSelected() )
			{
				// Ids are returned in list order.
				result.add( item.getId() );
			}
		}
		return result;
	}

	/**
	 * Коды отмеченных элементов через запятую.
	 */
	public String getListValues()
	{
		List<String> result = new ArrayList<>();
		for( BGUListItem item : list.getData() )
		{
			if( item.isSelected() )
			{
				result.add( item.getIdStr() );
			}
		}
		return String.join( ",", result );
	}

	/**
	 * Отметить элементы с кодами из строки через запятую (остальные - снять).
	 */
	public void setListValues( String values )
	{
		Set<String> ids = new HashSet<>();
		if( values != null )
		{
			// The string is split on commas with any surrounding whitespace; blank parts are
			// skipped and duplicates collapse in the set. " 3, 7,,3 " gives the parts " 3", "7",
			// "", "3 " and the set {3, 7}.
			for( String id : values.split( "\\s*,\\s*" ) )
			{
				if( !id.isBlank() )
				{
					ids.add( id.trim() );
				}
			}
		}
		for( BGUListItem item : list.getData() )
		{
			// Items whose id string is not in the set are unmarked, so null or empty input clears
			// every mark.
			item.setSelected( ids.contains( item.getIdStr() ) );
		}
		list.repaint();
	}
}
