/*
 * Keeps one service id as the node's data string and turns it into a service title, a combo box
 * selection and an XML attribute. init looks up the "services" directory, which both the editor
 * combo and the view text use. loadData selects the stored id in the combo, and serializeData
 * writes the chosen id back. The XML form stores the id in the "sid" attribute and then hands the
 * child nodes to the base class.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ModuleServiceTariffTreeNode
	extends DefaultTariffTreeNode
{
	
	private static Icon icon = ClientUtils.getIcon( "services" );
	
	private JPanel propsPanel;
	/**
	 * Starts as an empty combo, so the editor panel still has a combo to show when no directory
	 * was found.
	 */
	private BGComboBox<IdTitle> combo = new BGComboBox<>();
	private JLabel view = new JLabel();
	private Directory dir;
	private String serviceTitle;
	
	@Override
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent
					, Map<Integer, List<Element>> nodes )
	{
		super.init( id, mtree, type, tree, config, parent, nodes );
		dir = getDirManager().getDirectory( "services" );
		initView();
	}
	
	private void initView()
	{
		view.setIcon( icon );
	}
	
	@Override
	protected JPanel getEditorPanel() throws Exception
	{
		propsPanel = new JPanel();
		if( dir != null )
		{
			// A new combo is built each time the panel is built, so loadData and serializeData
			// work on whichever combo the latest panel holds.
			combo = new BGComboBox( dir.getItems() );
		}
		propsPanel.add( combo );
		return propsPanel;
	}
	
	@Override
	public Component getView() throws Exception
	{
		extractData();
		StringBuffer buffer = new StringBuffer( "Услуга: " );
		buffer.append( serviceTitle );
		view.setText( buffer.toString() );
		return view;
	}
	
	@Override
	protected void loadData()
	{
		String data = getData();
		// Empty or non-numeric data falls back to id 0.
		setDirectoryItemSelection( combo, Utils.parseInt( data, 0 ) );
	}
	
	@Override
	protected void serializeData()
	{
		IdTitle di = (IdTitle) combo.getSelectedItem();
		// With nothing selected, the data already stored is left as it was.
		if( di != null )
		{
			super.setData( String.valueOf( di.getId() ) );
		}
	}
	
	private void extractData() throws Exception
	{
		// The title is looked up each time the view is built, so it follows the current data
		// rather than a cached value.
		serviceTitle = Utils.maskNull( dir.getValue( Utils.parseInt( getData() ) ) );
	}
	
	@Override
	public void serializeToXML( Element el )
		throws Exception
	{
		super.serializeToXML( el );
		el.setAttribute( "sid", getData() );
		serializeChildsToXML( el );
	}
	
	@Override
	public void loadFromXML( Element el )
		throws Exception
	{
		setData( el.getAttribute( "sid" ) );
		// The "sid" value is saved before the children are read, so this node's own data is in
		// place first.
		saveData();
		loadChildsFromXML( el );
	}
}
