/*
 * Client tab with two sub-tabs of EventFunctionsPanel: one below a script selector and one for
 * global handlers. The refresh action first refreshes both panels, then reloads the script list
 * from EventScriptService while keeping the prior selection, and tells the visible panel that a
 * script was selected. New and edit go to any BGEditor that is a direct child of the visible
 * panel, while delete goes to the panel itself. Switching sub-tabs triggers a refresh.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты событий: обработчики событий выбранного скрипта и глобальные обработчики
 * ({@link EventFunctionsPanel}).
 */
public class EventScriptTabPanel
	extends BGUTabPanel
{
	private BGUComboBox<IdTitle> scriptCombo = new BGUComboBox<>();
	private JTabbedPane tabbedPane = new JTabbedPane();
	private EventFunctionsPanel scriptPanel;
	private EventFunctionsPanel globalPanel;

	public EventScriptTabPanel()
	{
		super( new ClientContext( "script", 0, 0, null ), EventScriptTabPanel.class.getName(), "Скрипты событий" );
	}

	public BGUComboBox<IdTitle> getScriptCombo()
	{
		return scriptCombo;
	}

	@Override
	protected void jbInit()
	{
		JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		top.add( new JLabel( "Скрипт:" ) );
		top.add( scriptCombo );

		JPanel scriptTab = new JPanel( new BorderLayout() );
		scriptTab.add( top, BorderLayout.NORTH );
		// The first constructor argument differs between the two panels: false here, true for the
		// global one.
		scriptPanel = new EventFunctionsPanel( false, this );
		scriptPanel.setContext( getContext() );
		scriptTab.add( scriptPanel, BorderLayout.CENTER );

		globalPanel = new EventFunctionsPanel( true, this );
		globalPanel.setContext( getContext() );

		tabbedPane.add( scriptTab, "Обработчики скриптов" );
		tabbedPane.add( globalPanel, "Глобальные обработчики" );
		tabbedPane.addChangeListener( e -> performAction( "refresh" ) );

		setLayout( new BorderLayout() );
		add( tabbedPane, BorderLayout.CENTER );
	}

	private BGUPanel getSelectedPanel()
	{
		java.awt.Component component = tabbedPane.getSelectedComponent();
		// The script sub-tab is a plain JPanel that wraps the functions panel in its center, so
		// that center component is unwrapped; the global sub-tab is returned as is.
		if( component instanceof JPanel panel && !(component instanceof BGUPanel) )
		{
			component = ((BorderLayout)panel.getLayout()).getLayoutComponent( BorderLayout.CENTER );
		}
		return (BGUPanel)component;
	}

	/**
	 * Создание и правка привязки - действия редактора, вложенного в панель обработчиков.
	 */
	private void performEditorAction( String name )
	{
		// Only direct children are searched, so an editor nested deeper receives no action.
		for( java.awt.Component component : getSelectedPanel().getComponents() )
		{
			if( component instanceof BGEditor editor )
			{
				editor.performAction( name );
			}
		}
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			// обе панели слушают список скриптов, и до его заполнения им нужен сервис из своего обновления
			scriptPanel.performAction( "refresh" );
			globalPanel.performAction( "refresh" );
			Object selected = scriptCombo.getSelectedItem();
			scriptCombo.setData( getContext().getPort( EventScriptService.class ).getScriptList() );
			// The previous selection is put back after setData so the choice survives the reload.
			if( selected != null )
			{
				scriptCombo.setSelectedItem( selected );
			}
			// Runs last so the selected panel sees the refilled combo and the restored selection.
			getSelectedPanel().performAction( "script_selected" );
		} );
		new BGActionNew( this, e -> performEditorAction( "new" ) );
		new BGActionEdit( this, e -> performEditorAction( "edit" ) );
		new BGActionDelete( this, e -> getSelectedPanel().performAction( "delete" ) );
	}
}
