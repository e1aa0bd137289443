/*
 * Lists user-defined dynamic code templates from DynamicCodeService in a table and passes the
 * selected one to a DynamicCodeTemplateEditPanel. The table panel and the edit panel share one
 * GridBagLayout column, with the editor built but hidden at start. New passes null to the editor
 * and Edit passes the selected row. Delete removes the template by id and then reruns the refresh
 * action, so the table is reloaded from the server.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Пользовательские шаблоны классов динамического кода: список и редактор
 * ({@link DynamicCodeTemplateEditPanel}) на месте списка.
 */
public class DynamicCodeTemplatePanel
	extends BGUTabPanel
{
	/**
	 * Columns are bound by property name to CustomTemplate's title, extension,
	 * lastModificationDate and comment, plus the id column.
	 */
	BGTableModel<CustomTemplate> model = new BGTableModel<CustomTemplate>( DynamicCodeTemplatePanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Название", -1, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Расширение", 80, 100, 120, "extension", true, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Изменён", 140, 150, 160, "lastModificationDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
			addColumn( "Комментарий", -1, 250, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private JPanel tablePanel = new JPanel( new GridBagLayout() );
	private DynamicCodeTemplateEditPanel editPanel;

	public DynamicCodeTemplatePanel( ClientContext context )
	{
		super( context );
	}

	private DynamicCodeService getService()
	{
		return getContext().getPort( DynamicCodeService.class );
	}

	/**
	 * Exposes the table container to the edit panel, which is constructed with this panel as its
	 * argument.
	 */
	public JPanel getTablePanel()
	{
		return tablePanel;
	}

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable( model );
		// Single selection keeps getSelectedRow unambiguous for Edit and Delete.
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleEdit( table, this, "edit" );
		tablePanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// Built at once and then hidden; it occupies the second grid row, below the table.
		editPanel = new DynamicCodeTemplateEditPanel( this );
		editPanel.ensureBuilt();
		editPanel.setVisible( false );

		setLayout( new GridBagLayout() );
		add( tablePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( editPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		// Passes a null page to getTemplateList; the list in the result replaces the table data.
		new BGActionRefresh( this, e -> model.setData( getService().getTemplateList( null ).getList() ) );
		// Passes null in place of a template, whereas Edit passes the selected existing row.
		new BGActionNew( this, e -> editPanel.fillPanelEditor( null ) );
		new BGActionEdit( this, e -> {
			CustomTemplate template = model.getSelectedRow();
			if( template == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите шаблон" );
				return;
			}
			editPanel.fillPanelEditor( template );
		} );
		new BGActionDelete( this, e -> {
			CustomTemplate template = model.getSelectedRow();
			// Nothing happens without a selection or if the user declines the confirmation.
			if( template != null && ClientUtils.confirmDelete( template.getTitle() ) )
			{
				getService().deleteTemplate( template.getId() );
				performAction( "refresh" );
			}
		} );
	}
}
