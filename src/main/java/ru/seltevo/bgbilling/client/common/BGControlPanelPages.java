/*
 * A pager panel keeping a 1-based page index and page count plus a page-size combo. The navigation
 * buttons and page-size changes go through go(), which clamps the index and notifies the listeners
 * added by addToHandler. Values from a server reply arrive through setPage, setPageCount or
 * setPageInfo, which only update the label and notify no one. When a key is set, a user page-size
 * change is stored in the user config under key + ".pageSize" and restored by setKey.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.model.Page;

/**
 * Постраничный вывод: номер страницы, число страниц, размер страницы; смена страницы вызывает обработчики.
 */
public class BGControlPanelPages
	extends JPanel
{
	/**
	 * These sizes are always offered; setPageSize appends any other size.
	 */
	private static final Integer[] SIZES = { 25, 50, 100, 250, 500, 1000 };

	private int pageIndex = 1;
	private int pageCount = 1;
	private final JLabel pageLabel = new JLabel();
	private final JComboBox<Integer> pageSize = new JComboBox<>( SIZES );
	private String key;
	/**
	 * Set by setPageSize so a size set in code is neither saved to the config nor treated as a
	 * page change.
	 */
	private boolean updating = false;

	public BGControlPanelPages()
	{
		super( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
		JButton first = new JButton( "|<" );
		JButton prev = new JButton( "<" );
		JButton next = new JButton( ">" );
		JButton last = new JButton( ">|" );
		first.addActionListener( e -> go( 1 ) );
		prev.addActionListener( e -> go( pageIndex - 1 ) );
		next.addActionListener( e -> go( pageIndex + 1 ) );
		last.addActionListener( e -> go( pageCount ) );
		pageSize.setSelectedItem( 25 );
		pageSize.addActionListener( e -> {
			if( !updating )
			{
				if( key != null )
				{
					ClientSetup.getInstance().getUserConfig().set( key + ".pageSize", String.valueOf( getPageSize() ) );
				}
				go( 1 );
			}
		} );
		add( first );
		add( prev );
		add( pageLabel );
		add( next );
		add( last );
		add( new JLabel( " по" ) );
		add( pageSize );
		updateLabel();
	}

	private void go( int index )
	{
		// Clamped to 1..pageCount: with 5 pages, 7 becomes 5 and 0 becomes 1.
		int newIndex = Math.max( 1, Math.min( index, Math.max( pageCount, 1 ) ) );
		// An unchanged index is skipped unless the request is page 1. So "|<" and a page-size
		// change always notify, even on page 1. With pageIndex 3 of 3, ">" asks for 4, which
		// clamps to 3 and returns.
		if( newIndex == pageIndex && index != 1 )
		{
			return;
		}
		pageIndex = newIndex;
		updateLabel();
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "page" );
		for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
		{
			listener.actionPerformed( event );
		}
	}

	private void updateLabel()
	{
		// Shown as " 2 из 5 "; the count never shows below 1.
		pageLabel.setText( " " + pageIndex + " из " + Math.max( pageCount, 1 ) + " " );
	}

	/**
	 * Обработчик смены страницы.
	 */
	public void addToHandler( ActionListener listener )
	{
		listenerList.add( ActionListener.class, listener );
	}

	/**
	 * Размер страницы запоминается в настройках пользователя под ключом key.
	 */
	public void setKey( String key )
	{
		this.key = key;
		// The stored size is read with the current size as default, then applied through
		// setPageSize, so restoring neither saves nor fires.
		int size = ClientSetup.getInstance().getUserConfig().getInt( key + ".pageSize", getPageSize() );
		setPageSize( size );
	}

	/**
	 * На первую страницу.
	 */
	public void init()
	{
		pageIndex = 1;
		pageCount = 1;
		updateLabel();
	}

	public Page getPage()
	{
		// Page is built from the current index and the selected size.
		return new Page( pageIndex, getPageSize() );
	}

	/**
	 * Номер и число страниц из ответа сервера.
	 */
	public void setPage( Page page )
	{
		if( page == null )
		{
			return;
		}
		// Server values below 1 are raised to 1. The index is not checked against the count.
		pageIndex = Math.max( 1, page.getPageIndex() );
		pageCount = Math.max( 1, page.getPageCount() );
		updateLabel();
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		// Only the lower bound is enforced here; the count is not checked.
		this.pageIndex = Math.max( 1, pageIndex );
		updateLabel();
	}

	public int getPageSize()
	{
		// If nothing is selected, 25 is used.
		return pageSize.getSelectedItem() != null ? (Integer)pageSize.getSelectedItem() : 25;
	}

	public void setPageSize( int size )
	{
		updating = true;
		boolean found = false;
		for( int i = 0; i < pageSize.getItemCount(); i++ )
		{
			// getItemAt returns an Integer, which is unboxed for the comparison. A size already
			// listed is not added twice, and a size such as 75 is appended at the end.
			found |= pageSize.getItemAt( i ) == size;
		}
		if( !found )
		{
			pageSize.addItem( size );
		}
		pageSize.setSelectedItem( size );
		updating = false;
	}

	public void setPageCount( int pageCount )
	{
		this.pageCount = Math.max( 1, pageCount );
		// Shrinking the count pulls the index back: index 4 with a new count of 2 becomes 2.
		if( pageIndex > this.pageCount )
		{
			pageIndex = this.pageCount;
		}
		updateLabel();
	}

	/**
	 * Число страниц из атрибута pageCount элемента ответа.
	 */
	public void setPageCount( Element element )
	{
		// A value that isn't an integer falls back to 1 page.
		setPageCount( parse( element.getAttribute( "pageCount" ), 1 ) );
	}

	/**
	 * Номер и число страниц из атрибутов pageIndex, pageCount элемента ответа.
	 */
	public void setPageInfo( Element element )
	{
		// The index is set first so that setPageCount can clamp it to the new count. A value that
		// isn't an integer keeps the current index.
		pageIndex = Math.max( 1, parse( element.getAttribute( "pageIndex" ), pageIndex ) );
		setPageCount( element );
	}

	private static int parse( String value, int defaultValue )
	{
		try
		{
			// Surrounding whitespace is trimmed before parsing.
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	}
}
