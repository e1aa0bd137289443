/*
 * Tariff tree node that multiplies a price, either by a constant typed by the user or by a chosen
 * tariff variable. Its data is a hash with three keys, "value", "multMode" ("const" or "var") and
 * "tariffVarId". extractData turns that hash into the fields used by the view label, the editor
 * and XML output. getEditorPanel builds the text field and the radio group that loadData,
 * serializeData and editOk read, so it must run before them. The XML form holds the same three
 * keys as attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.field.BGFloatTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanelEditor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;

public class MultCostTariffTreeNode
	extends DefaultTariffTreeNode
{
	
	private static final Icon icon = ClientUtils.getIcon( "discount" );
	
	private JLabel view;
	private String multValue = "";
	private String multMode;
	
	private BGFloatTextField multTf;
	private ButtonGroup multButtonGroup;
	
	private BGUComboBox<TariffVar> tariffVars = new BGUComboBox<>();
	
	@Override
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
					  Map<Integer, List<Element>> childsArray )
	{
		super.init( id, mtree, type, tree, config, parent, childsArray );
		
		// vars gets a placeholder entry first, so the list has an entry that extractData can fall
		// back to.
		TryCall.call( () ->
		{
			vars.add( TariffVar.from( IdTitle.NO_SELECT ) );
			// Variables are loaded only when the tree sits in a TariffPanelEditor. They are
			// MULT-type variables for the current plan id and for 0, keeping those whose module id
			// equals this node's module or is 0.
			if( tree.getParent() instanceof TariffPanelEditor )
			{
				int moduleId = getModuleId( parent );
				TariffPanelEditor tariffPanelEditor = (TariffPanelEditor) tree.getParent();
				vars.addAll( tariffPanelEditor
						.getTariffService()
						.tariffVars( TariffVarType.MULT, Arrays.asList( tariffPanelEditor.getTariffPlanId(), 0 ) )
						.stream()
						.filter( item -> item.getModuleId() == moduleId || item.getModuleId() == 0 )
						.toList()
				);
			}
		} );
	}
	
	@Override
	protected JPanel getEditorPanel()
	{
		// A new group is made on each build, so the radio buttons from an earlier panel do not
		// join it.
		multButtonGroup = new ButtonGroup();
		final JPanel editor = new JPanel( new GridBagLayout() );
		editor.add( getMultConstPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		editor.add( getMultVarPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
		return editor;
	}
	
	private JPanel getMultConstPanel()
	{
		// This button starts selected, so the group always has a selection when serializeData and
		// editOk read it.
		final JRadioButton constMultMode = new JRadioButton( "множитель цены: ", true );
		constMultMode.setActionCommand( "const" );
		multButtonGroup.add( constMultMode );
		
		multTf = new BGFloatTextField( 7 );
		
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( constMultMode, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( multTf, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		
		return panel;
	}
	
	private JPanel getMultVarPanel()
	{
		JRadioButton varMultMode = new JRadioButton( "множитель из переменной" );
		varMultMode.setActionCommand( "var" );
		multButtonGroup.add( varMultMode );
		
		// The combo is given the vars list that init filled.
		tariffVars.setData( vars );
		
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( varMultMode, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( tariffVars, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		
		return panel;
	}
	
	@Override
	public Component getView()
	{
		extractData();
		
		StringBuffer title = new StringBuffer();
		if( "const".equals( multMode ) )
		{
			title.append( "Множитель цены: " )
					.append( multValue );
		}
		else if( "var".equals( multMode ) )
		{
			title.append( "Множитель цены из переменной: " )
					.append( tariffVar != null ? "< " + tariffVar.getTitle() + " [" + getTariffVarValue( tariffVar ) + "] >" : "???" );
		}
		
		// The label is made once and reused, and only its text changes.
		if( view == null )
		{
			view = new JLabel( icon, SwingConstants.LEFT );
		}
		view.setText( title.toString() );
		
		return view;
	}
	
	@Override
	protected void loadData()
	{
		extractData();
		multTf.setText( multValue );
		// The radio whose action command equals multMode is selected. Any other mode leaves the
		// default "const" radio selected.
		multButtonGroup.getElements()
				.asIterator()
				.forEachRemaining( button ->
				{
					if( button.getActionCommand().equals( multMode ) )
					{
						button.setSelected( true );
					}
				} );
		
		tariffVars.setSelectedItem( tariffVar );
	}
	
	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<>();
		data.put( "value", multTf.getText() );
		data.put( "multMode", multButtonGroup.getSelection().getActionCommand() );
		// The selected variable's id is stored even in "const" mode, so switching back to "var"
		// later keeps the choice.
		data.put( "tariffVarId", String.valueOf( tariffVars.getSelectedItem().getId() ) );
		setDataInHash( data );
	}
	
	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		
		// Missing keys default to multiplier "1", mode "const" and variable id "0".
		multValue = Utils.maskNull( data.getOrDefault( "value", "1" ) );
		multMode = data.getOrDefault( "multMode", "const" );
		
		int tariffVarId = Utils.parseInt( data.getOrDefault( "tariffVarId", "0" ), 0 );
		// A variable matches when its id or its top id equals the stored id. For example, a stored
		// "7" picks the first item with id 7 or top id 7. With no match, the first entry of vars
		// is used.
		tariffVar = vars.isEmpty() ? null :
			vars.stream()
				.filter( item -> item.getId() == tariffVarId || item.getTopId() == tariffVarId )
				.findFirst()
				.orElse( vars.get( 0 ) );
	}
	
	@Override
	public void loadFromXML( Element el )
	{
		Map<String, String> data = new HashMap<>();
		// DOM getAttribute gives an empty string for an absent attribute. The key is therefore
		// still stored, and the getOrDefault defaults in extractData do not apply.
		data.put( "value", el.getAttribute( "value" ) );
		data.put( "multMode", el.getAttribute( "multMode" ) );
		data.put( "tariffVarId", el.getAttribute( "tariffVarId" ) );
		
		setDataInHash( data );
		saveData();
	}
	
	@Override
	public void serializeToXML( Element el )
	{
		// The fields are rebuilt from the stored data first, so the attributes match what was last
		// saved.
		extractData();
		el.setAttribute( "value", multValue );
		el.setAttribute( "multMode", multMode );
		el.setAttribute( "tariffVarId", String.valueOf( tariffVar.getId() ) );
	}
	
	@Override
	protected void editOk()
	{
		// "var" mode with a selected variable id of 0 is rejected, and super.editOk is not called.
		if( "var".equals( multButtonGroup.getSelection().getActionCommand() ) &&
				tariffVars.getSelectedItem().getId() == 0 )
		{
			ClientUtils.showErrorMessageDialog( "Выберите тарифную переменную" );
			return;
		}
		
		super.editOk();
	}
}
