/*
 * Swing panel that turns an XSL-FO style DOM into plain text pages and draws them at a chosen
 * scale, with printing. setData walks the document: collectPages cuts each page-sequence into
 * fixed-height slices of lines gathered by collectLines. If none is found, the whole document
 * becomes one page. The shared pages list feeds both the on-screen PagePanel and the Printable in
 * print, and paintPage draws for both. A Ctrl plus wheel event only notifies the
 * MouseScaleListener; the scale itself changes only through setScaleFactor.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Просмотр документа-карточки (XSL-FO): страницы - элементы page-sequence, строки - текст блоков block;
 * масштаб, листание, печать. Колесо мыши с Ctrl меняет масштаб через MouseScaleListener.
 */
public class AWTViewer
	extends JPanel
{
	/**
	 * Изменение масштаба мышью.
	 */
	public interface MouseScaleListener
	{
		public void scaleUp();

		public void scaleDown();
	}

	/**
	 * Page size in points at scale 1, which is the A4 size, and the line step used both to lay out
	 * and to split pages.
	 */
	private static final int PAGE_WIDTH = 595;
	private static final int PAGE_HEIGHT = 842;
	private static final int LINE = 14;

	/**
	 * Each inner list is one page; pages cut from a page-sequence are subList views sharing that
	 * sequence's line list.
	 */
	private final List<List<String>> pages = new ArrayList<>();
	private int page = 0;
	private double scale = 1.0;
	private MouseScaleListener mouseScaleListener;
	private final PagePanel pagePanel = new PagePanel();

	public AWTViewer()
	{
		super( new BorderLayout() );
		JScrollPane scroll = new JScrollPane( pagePanel );
		add( scroll, BorderLayout.CENTER );
		// A wheel listener on the inner panel keeps wheel events from reaching the scroll pane, so
		// plain scrolling works only because events are passed on below.
		pagePanel.addMouseWheelListener( e -> {
			if( e.isControlDown() && mouseScaleListener != null )
			{
				// Negative rotation is the wheel turned away from the user and means zoom in.
				if( e.getWheelRotation() < 0 )
				{
					mouseScaleListener.scaleUp();
				}
				else
				{
					mouseScaleListener.scaleDown();
				}
			}
			else
			{
				scroll.dispatchEvent( e );
			}
		} );
	}

	public void setMouseScaleListener( MouseScaleListener listener )
	{
		this.mouseScaleListener = listener;
	}

	public void setData( Document doc )
	{
		// Clearing first makes a second setData replace the old pages instead of adding to them.
		pages.clear();
		collectPages( doc.getDocumentElement() );
		// With no page-sequence anywhere, every line of the document goes onto this one page; this
		// path does not split by page height.
		if( pages.isEmpty() )
		{
			List<String> lines = new ArrayList<>();
			collectLines( doc.getDocumentElement(), lines );
			pages.add( lines );
		}
		// Resets the view to the first page and triggers relayout and repaint.
		showPage( 0 );
	}

	private void collectPages( Node node )
	{
		for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if( child instanceof Element element )
			{
				// Matches the local name under namespace-aware parsing or the node name otherwise;
				// a prefixed fo:page-sequence matches only through getLocalName.
				if( "page-sequence".equals( element.getLocalName() ) || "page-sequence".equals( element.getNodeName() ) )
				{
					List<String> lines = new ArrayList<>();
					collectLines( element, lines );
					// (842 - 80) / 14 = 54 lines per page, by integer division.
					int perPage = (PAGE_HEIGHT - 80) / LINE;
					// The i == 0 term keeps one page even for an empty sequence. With 0 lines it
					// adds one empty subList(0, 0); with 120 lines it adds slices 0-54, 54-108 and
					// 108-120.
					for( int i = 0; i < lines.size() || i == 0; i += perPage )
					{
						pages.add( lines.subList( i, Math.min( lines.size(), i + perPage ) ) );
					}
				}
				else
				{
					// Other elements are searched deeper, so page-sequence elements are found at
					// any depth; one nested inside another page-sequence is not split again.
					collectPages( element );
				}
			}
		}
	}

	/**
	 * Adds one line per block or table-row element, collapsing whitespace runs to single spaces.
	 * Matching elements are not descended into, so the text of nested blocks merges into the outer
	 * line.
	 */
	private static void collectLines( Element element, List<String> lines )
	{
		boolean hasBlocks = false;
		for( Node child = element.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if( child instanceof Element childElement )
			{
				String name = childElement.getLocalName() != null ? childElement.getLocalName() : childElement.getNodeName();
				if( "block".equals( name ) || "table-row".equals( name ) )
				{
					hasBlocks = true;
					String text = childElement.getTextContent().replaceAll( "\\s+", " " ).trim();
					if( !text.isEmpty() )
					{
						lines.add( text );
					}
				}
				else
				{
					collectLines( childElement, lines );
				}
			}
		}
		// An element with no block children whose only child is a text node adds its own trimmed
		// text, so a bare text leaf still yields a line.
		if( !hasBlocks && element.getChildNodes().getLength() == 1 && element.getFirstChild().getNodeType() == Node.TEXT_NODE )
		{
			String text = element.getTextContent().trim();
			if( !text.isEmpty() )
			{
				lines.add( text );
			}
		}
	}

	public int getNumberOfPages()
	{
		return pages.size();
	}

	public void showPage( int index )
	{
		// Clamps the index: with 3 pages, -1 gives 0 and 7 gives 2; with no pages the result is 0.
		page = Math.max( 0, Math.min( index, pages.size() - 1 ) );
		pagePanel.revalidate();
		pagePanel.repaint();
	}

	public void setScaleFactor( double scale )
	{
		// Stored unchecked and used by getPreferredSize and paintComponent on the next layout and
		// paint.
		this.scale = scale;
		pagePanel.revalidate();
		pagePanel.repaint();
	}

	private void paintPage( Graphics2D g, List<String> lines )
	{
		g.setColor( Color.WHITE );
		g.fillRect( 0, 0, PAGE_WIDTH, PAGE_HEIGHT );
		g.setColor( Color.BLACK );
		g.setFont( new Font( Font.SERIF, Font.PLAIN, 11 ) );
		int y = 50;
		for( String line : lines )
		{
			g.drawString( line, 40, y );
			y += LINE;
		}
	}

	public void print()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable( new Printable()
		{
			@Override
			public int print( Graphics graphics, PageFormat format, int index )
			{
				// Printing ignores the current page and scale: printer page i is pages entry i at
				// scale 1, and the first index past the end stops the job.
				if( index >= pages.size() )
				{
					return NO_SUCH_PAGE;
				}
				Graphics2D g = (Graphics2D)graphics;
				// Moves the origin to the printable area, so paintPage's offsets of 40 from the
				// left and 50 from the top start inside the paper margins.
				g.translate( format.getImageableX(), format.getImageableY() );
				paintPage( g, pages.get( index ) );
				return PAGE_EXISTS;
			}
		} );
		// Nothing prints if the user cancels the dialog; a PrinterException is shown in a dialog
		// rather than thrown.
		if( job.printDialog() )
		{
			try
			{
				job.print();
			}
			catch( PrinterException ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		}
	}

	private class PagePanel
		extends JPanel
	{
		@Override
		public Dimension getPreferredSize()
		{
			// Adds 20 for the 10-pixel gap on each side used in paintComponent; at scale 1.5 this
			// gives 912 by 1283.
			return new Dimension( (int)(PAGE_WIDTH * scale) + 20, (int)(PAGE_HEIGHT * scale) + 20 );
		}

		@Override
		protected void paintComponent( Graphics graphics )
		{
			super.paintComponent( graphics );
			if( pages.isEmpty() )
			{
				return;
			}
			// Paints on a copy of the Graphics, so translate and scale do not carry over to the
			// painting of the panel's border or children; the copy is disposed after use.
			Graphics2D g = (Graphics2D)graphics.create();
			g.translate( 10, 10 );
			g.scale( scale, scale );
			paintPage( g, pages.get( page ) );
			g.dispose();
		}
	}
}
