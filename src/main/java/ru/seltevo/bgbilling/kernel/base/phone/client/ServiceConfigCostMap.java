/*
 * Shows cost maps in a table and edits each map's title in a small form under the table. A
 * subclass supplies the list of maps and the tree editor. An outer BGEditor holds two forms: the
 * table panel and a CostMapTreeEditor. Double-clicking a row calls setData on the tree editor.
 * When the outer editor or the table's inner editor reports its "edit" property turning false, the
 * list is reloaded through getCostMapList().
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
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.common.client.table.BGTableModel;

public abstract class ServiceConfigCostMap extends ServiceConfigTabbedPanel
{
	/**
	 * Outer editor holding the table form and the tree form; it is built with "table", the same
	 * name CostMapTable gives itself with setName.
	 */
	private BGEditor bgEditor;
	
	/**
	 * Package-private so the inner editor's actions can read the selected row through table.model.
	 */
	CostMapTable table;
	
	/**
	 * The table's double-click listener reads this field at click time, so it only needs to be set
	 * by then, not when the table is built.
	 */
	private CostMapTreeEditor costMapTreeEditor;

    public ServiceConfigCostMap()
    {
        // jbInit runs inside the superclass constructor, so a subclass's getCostMapTree() runs
        // before that subclass's own field initializers.
        jbInit();
    }

    protected void jbInit()
    {
        bgEditor = new BGEditor( "table" );

        setLayout( new BorderLayout() );
        add( bgEditor, BorderLayout.CENTER );

        // Reloads the list each time the outer editor's "edit" property becomes FALSE; TRUE or
        // null new values are ignored.
        bgEditor.addPropertyChangeListener( "edit", e -> {
            if( Boolean.FALSE.equals( e.getNewValue() ) )
            {
                setData();
            }
        });

        // The table is added before the tree editor, and getCostMapTree() is called just once,
        // here.
        bgEditor.addForm( table = new CostMapTable() );
        bgEditor.addForm( costMapTreeEditor = new CostMapTreeEditor( this, getCostMapTree() ) );
    }

    /**
     * Delegates to the table, which replaces all rows with a fresh getCostMapList() result.
     */
    public void setData()
    {
        table.setData();
    }

    /**
     * Each of these three passes an action name to the outer editor without checking the
     * selection; the editor's actions check it.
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
	 * Called on every reload, inside tryCall.
	 */
	protected abstract List<CostMap>getCostMapList();
	
	protected abstract CostMapTree getCostMapTree();

    /**
     * Form with one title field; currentId is -1 for a new map, otherwise the id of the row being
     * edited.
     */
    private class CostMapEditor extends BGUPanel
    {
        private int currentId;

        private BGTextField title;

        @Override
        protected void jbInit()
        {
            title = new BGTextField();

            setLayout( new GridBagLayout() );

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
                public void actionPerformedImpl( ActionEvent e ) throws BGException
                {
                	// Closing runs inside tryCall.
                	tryCall( () -> performActionClose() );
                }
            };

            // Clears the id to -1 and blanks the title before opening, so nothing from an earlier
            // edit remains.
            new BGActionNew( this, e -> {
                currentId = -1;
                title.setText( "" );

                performActionOpen();
            });

            new BGActionEdit( this, e -> {
                // With no selected row the action does nothing and the form stays closed.
                CostMap costMap = table.model.getSelectedRow();

                if( costMap != null )
                {
                    currentId = costMap.getId();

                    tryCall( () -> {
                        if( costMap != null )
                        {
                        	title.setText( costMap.getTitle() );

                            performActionOpen();
                        }
                    });
                }
            });

            // The list is reloaded only after the user answers Yes; with no selection or any other
            // answer nothing happens.
            new BGActionDelete( this, e -> {
            	CostMap costMap = table.model.getSelectedRow();
                if( costMap != null )
                {
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                        "Вы уверены, что хотите удалить карту цен?",
                        "Подтверждение удаления", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        tryCall( () -> ServiceConfigCostMap.this.setData() );
                    }
                }
            });
        }
    }

	/**
	 * Scrollable table of cost maps with the hidden title editor below it.
	 */
	class CostMapTable extends BGUPanel
	{
		BGTableModel<CostMap> model;

		private BGUTable table;
	
		private BGEditor bgEditor;

		private CostMapEditor costMapEditor;

		public CostMapTable()
		{
			super( new GridBagLayout() );
			setName( "table" );
			build();
		}

	    @Override
		protected void jbInit()
		{
			// Columns are the id and the title, read from each CostMap's "title" property.
			model = new BGTableModel<CostMap>( "costMap" )
			{
				@Override
				protected void initColumns()
				{
					addColumnId();
			        addColumn("Карта цен", -1, 150, -1, "title", true);
				}
			};

	    	table = new BGUTable( model );
	    	// Single selection, so getSelectedRow() refers to one row at most.
	    	table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			table.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Only a double click opens the tree; single clicks just select.
					if( e.getClickCount() == 2 )
					{
						costMapTreeEditor.setData();
					}
				}
			} );
	
		    costMapEditor = new CostMapEditor();
	
			bgEditor = new BGEditor();
			bgEditor.setBorder( new BGTitleBorder(" Редактор "));
			bgEditor.addForm( costMapEditor, "editor" );
	
			// Hidden until an action opens the editor form.
			bgEditor.setVisible( false );
	
			bgEditor.addPropertyChangeListener( "edit", e -> {
				// The table is enabled from the old value: turning edit on (false to true)
				// disables it, and turning it off (true to false) enables it and reloads the list.
				table.setEnabled( (Boolean)e.getOldValue() );
	
				if( Boolean.FALSE.equals( e.getNewValue() ) )
				{
					ServiceConfigCostMap.this.setData();
				} 
			}); 

			add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
							  GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );

			add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
							  GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

		}

		public void setData()
		{
			// Any failure in getCostMapList() or in filling the model is handled by tryCall.
			tryCall( () -> {
				model.setData( getCostMapList() );
			});
		}
	}
}
