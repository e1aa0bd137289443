/*
 * Lists range groups from the RangeMapService port in a table, with a form below it to create,
 * rename or delete a group. An outer BGEditor holds the table panel and a RangeMapTreeEditor, and
 * double-clicking a row calls setData on that tree editor. When the outer editor or the table's
 * inner editor leaves edit mode ("edit" becomes FALSE), the list is loaded again from
 * rangeMapList("id"). A nested SAX handler builds a tree of GeographicCode objects from nested "n"
 * elements by keeping a stack of the open nodes.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ServiceConfigRangeMap extends ServiceConfigTabbedPanel
{
	/**
	 * Field initializers run before the constructor body, so the service is already set when
	 * jbInit builds the table.
	 */
	RangeMapService rangeMapService = getContext().getPort( RangeMapService.class );

	private BGEditor bgEditor;
	
	RangeMapTable table;
	
	private RangeMapTreeEditor rangeMapTreeEditor;

    /**
     * Title form; currentId is -1 after New and the selected row's id after Edit.
     */
    private class RangeMapEditor extends BGUPanel
    {
        private int currentId;

        private BGTextField title;

        @Override
        protected void jbInit()
        {
            setLayout( new GridBagLayout() );

            title = new BGTextField();

            add( new JLabel( "Название" ),
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets( 3, 3, 3, 5 ), 0, 0 ) );
            add( title,
                new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets( 3, 0, 3, 3 ), 0, 0 ) );
        }

        @Override
        protected void initActions()
        {
            new DefaultAction( this, "ok", "OK" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e ) throws Exception
                {
                	// The same rangeMapUpdate call serves a new group (id -1) and an edited one;
                	// the form closes only if the call returns without throwing.
                	RangeMap rangeMap = new RangeMap();
                	rangeMap.setId( currentId );
                	rangeMap.setTitle( title.getText() );
                	
					rangeMapService.rangeMapUpdate( rangeMap );

					performActionClose();
                }
            };

            new BGActionNew( this, e -> {
                // Resets the id and title so that OK sends id -1 with a fresh title.
                currentId = -1;
                title.setText( "" );

                performActionOpen();
            });

            new BGActionEdit( this, e -> {
                // Without a selected row the form is not opened.
                RangeMap rangeMap = table.model.getSelectedRow();

                if( rangeMap != null )
                {
                    currentId = rangeMap.getId();

                    title.setText( rangeMap.getTitle() );

                    performActionOpen();
                }
            });

            new BGActionDelete( this, e -> {
            	RangeMap rangeMap = table.model.getSelectedRow();
                if( rangeMap != null )
                {
					// The group is removed and the list reloaded only after confirmation; with no
					// selection nothing happens.
					if( BGSwingUtilites.confirmDelete( "группу диапазонов" ) )
					{
						rangeMapService.rangeMapDelete( rangeMap.getId() );

						ServiceConfigRangeMap.this.setData();
					}
                }
            });
        }
    }

	/**
	 * Table of range groups with the hidden title editor below it; its name matches the "table"
	 * passed to the outer editor.
	 */
	class RangeMapTable extends BGUPanel
	{
		BGTableModel<RangeMap> model;

		private BGUTable table;

		private BGEditor bgEditor;

		private RangeMapEditor rangeMapEditor;

		public RangeMapTable()
		{
			super( new GridBagLayout() );
	
			setName( "table" );
	
			build();
		}

	    @Override
		protected void jbInit()
		{
			model = new BGTableModel<RangeMap>( "rangeMap" )
			{
				@Override
				protected void initColumns()
				{
					addColumnId();
					addColumn( "Группа диапазонов", -1, 150, -1, "title", true );
				}
			};

	    	table = new BGUTable( model );
	    	// Single selection keeps getSelectedRow() to one row at most.
	    	table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		    rangeMapEditor = new RangeMapEditor();
	
			bgEditor = new BGEditor();
			bgEditor.setBorder( new BGTitleBorder(" Редактор "));
			bgEditor.addForm( rangeMapEditor, "editor" );
	
			// Stays hidden until New or Edit opens the form.
			bgEditor.setVisible( false );
	
			bgEditor.addPropertyChangeListener( "edit", e -> {
				// Enabled from the old value: entering edit (false to true) disables the table,
				// and leaving it (true to false) enables it again and reloads the list.
				table.setEnabled( (Boolean)e.getOldValue() );
	
				if( Boolean.FALSE.equals( e.getNewValue() ) )
				{
					ServiceConfigRangeMap.this.setData();
				} 
			}); 

			add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
							  GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );

			add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
							  GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

			table.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( MouseEvent e )
				{
					// Only a double click opens the tree editor for the groups.
					if( e.getClickCount() == 2 )
					{
						rangeMapTreeEditor.setData();
					}
				}
			} );
		}

		public void setData()
		{
			tryCall( () -> {
				// Rows are requested sorted by "id"; a null result leaves the rows already shown.
				List<RangeMap> result = rangeMapService.rangeMapList( "id" );

				if( result != null )
				{
					model.setData( result );
				}
			});
		}
	}

	public ServiceConfigRangeMap()
    {
        jbInit();
    }

    protected void jbInit()
    {
        // The outer editor starts from the form named "table".
        bgEditor = new BGEditor( "table" );

        setLayout( new BorderLayout() );
        add( bgEditor, BorderLayout.CENTER );

        // Reloads the table whenever the outer editor's "edit" property becomes FALSE.
        bgEditor.addPropertyChangeListener( "edit", e -> {
            if( Boolean.FALSE.equals( e.getNewValue() ) )
            {
                setData();
            }
        });

        // The tree editor is built last; the table's double-click listener reads the field only at
        // click time.
        bgEditor.addForm( table = new RangeMapTable() );
        bgEditor.addForm( rangeMapTreeEditor = new RangeMapTreeEditor( this ) );
    }

    @Override
    public void setData()
    {
        // Reloads only the range group table.
        table.setData();
    }

    /**
     * These three forward an action name to the outer editor; the inner editor's actions check the
     * selection.
     */
    public void deleteItem()
    {
    	bgEditor.performAction( "delete" );
    }

    public void editItem()
    {
    	bgEditor.performAction( "edit" );
    }

    public void newItem()
    {
    	bgEditor.performAction( "new" );
    }

    /**
     * Builds a tree of geographic codes from nested "n" elements under the given parent.
     */
    final class GeographicCodeParser
    	extends DefaultHandler
    	implements ContentHandler
    {
    	// current chain of open elements, path[0] is the root parent
    	private GeographicCode[] path = new GeographicCode[20];
    	/**
    	 * Index of the innermost open node; it starts at 0, the parent passed in, and the array
    	 * holds that parent plus at most 19 nested levels.
    	 */
    	private int level = 0;
    	
    	public GeographicCodeParser( GeographicCode parent )
    	{
    		path[level] = parent;
		}

    	@Override
    	public void startElement( final String uri, final String localName, final String qName, final Attributes attributes ) throws SAXException
    	{
    		// Other elements are ignored and do not change the level.
    		if( qName.equals( "n" ) )
    		{
    			GeographicCode curr = new GeographicCode();
    			// Attributes c and t are copied as text; d, sl and el go through Utils.parseInt.
    			curr.setCode( attributes.getValue( "c" ) );
    			curr.setDestination( attributes.getValue( "t" ) );
    			curr.setDestinationId( Utils.parseInt( attributes.getValue( "d" ) ) );
    			curr.setStartLevel( Utils.parseInt( attributes.getValue( "sl" ) ) );
    			curr.setEndLevel( Utils.parseInt( attributes.getValue( "el" ) ) );
    			
    			// Attaches the new node to the innermost open node, then pushes it, so that node's
    			// nested elements become its children.
    			path[level].addChild( curr );
    			
    			// Example: <n c="7"><n c="71"/></n> adds 7 under the parent at level 1, then 71
    			// under 7 at level 2; the two end tags bring the level back to 0.
    			path[ ++level ] = curr;
    		}
    	}
    	
    	@Override
		public void endElement( final String uri, final String localName, final String qName ) throws SAXException
		{
			if( qName.equals( "n" ) )
    		{
    			// Closing an "n" element pops one level, so the next sibling attaches to the same
    			// parent.
    			level--;
    		}
		}
    }
}
