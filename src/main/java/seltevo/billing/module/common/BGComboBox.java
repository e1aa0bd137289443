/*
 * Combo box whose renderer shows GuiTitlable items by their getGuiTitle text and draws Separator
 * items as dividers. setSelectedItem ignores any Separator, so a divider cannot become the
 * selection. Every constructor ends in init, so all instances get the same renderer.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Выпадающий список: элементы GuiTitlable показываются по getGuiTitle(), разделители не выбираются.
 */
public class BGComboBox<T>
	extends JComboBox<T>
{
	/**
	 * Разделитель с подписью.
	 */
	public static class Separator
		implements GuiTitlable
	{
		private final String title;

		public Separator( String title )
		{
			this.title = title;
		}

		@Override
		public String getGuiTitle()
		{
			return title;
		}

		@Override
		public String toString()
		{
			return title;
		}
	}

	public BGComboBox()
	{
		super();
		init();
	}

	public BGComboBox( Vector<T> items )
	{
		super( items );
		init();
	}

	public BGComboBox( java.util.List<? extends T> items )
	{
		super( new Vector<T>( items ) );
		init();
	}

	public BGComboBox( T[] items )
	{
		super( items );
		init();
	}

	private void init()
	{
		setRenderer( new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				// index >= 0 limits divider drawing to popup rows; the selected-value area is
				// rendered with index -1 and takes the normal path below.
				if( value instanceof Separator separator && index >= 0 )
				{
					if( separator.getGuiTitle() == null || separator.getGuiTitle().isEmpty() )
					{
						// A null or empty title draws a bare line instead of a text row.
						return new JSeparator();
					}
					Component component = super.getListCellRendererComponent( list, separator.getGuiTitle(), index, false, false );
					// Greys out the titled row; the next call to super sets enabled again from the
					// list, so other rows are not left disabled.
					setEnabled( false );
					return component;
				}
				Object shown = value instanceof GuiTitlable titlable ? titlable.getGuiTitle() : value;
				return super.getListCellRendererComponent( list, shown, index, isSelected, cellHasFocus );
			}
		} );
	}

	@Override
	public void setSelectedItem( Object item )
	{
		// A Separator passed in is dropped silently, and the previous selection stays.
		if( !(item instanceof Separator) )
		{
			super.setSelectedItem( item );
		}
	}
}
