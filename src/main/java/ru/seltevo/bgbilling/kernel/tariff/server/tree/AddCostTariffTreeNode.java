/*
 * Swing tariff-tree node that shows and edits one amount added to a price, kept in the node's
 * string map under the key "value". getEditorPanel builds the panel and its float field on first
 * use. loadData fills that field from the map, and serializeData writes the field's text back.
 * getView re-reads the map on every call to refresh its label. loadFromXML and serializeToXML move
 * the same single value between the map and an XML element's "value" attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.field.BGFloatTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.common.Utils;

public class AddCostTariffTreeNode extends ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode
{

  private static final Icon icon = ClientUtils.getIcon("discount");

  private JLabel view;

  private String multValue = "";

  private JPanel editor;

  private BGFloatTextField multTf;

  @Override
  public void init( int id, int mtree, String type, TariffTree tree,
      ModuleTariffConfig config, ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode parent, Map<Integer, List<Element>> childsArray )
  {
    super.init( id, mtree, type, tree, config, parent, childsArray );
  }

  protected JPanel getEditorPanel()
  {
    // Built once and then reused. multTf exists only after this first call, so loadData and
    // serializeData rely on the panel having been requested first.
    if( editor == null )
    {
      editor = new JPanel();
      multTf = new BGFloatTextField();
      editor.add( new JLabel( "Добавить к цене: " ) );
      editor.add( multTf );
    }

    return editor;
  }

  public Component getView()
  {
    if( view == null )
    {
      view = new JLabel( icon, JLabel.LEFT );
    }

    // Re-read on each call, so the label follows the stored map contents rather than the text
    // being edited in the field.
    extractData();

    StringBuilder sb = new StringBuilder();
    sb.append( "Добавить к цене: " );
    sb.append( multValue );
    view.setText( sb.toString() );

    return view;
  }

  @SuppressWarnings("unchecked")
  protected void loadData()
  {
    extractData();
    multTf.setText( multValue );
  }

  protected void serializeData()
  {
    Map<String, String> data = new HashMap<String, String>();
    data.put( "value", multTf.getText() );
    setDataInHash( data );
  }

  @SuppressWarnings("unchecked")
  private void extractData()
  {
    Map<String, String> data = getDataInHash();
    multValue = Utils.maskNull( data.get( "value" ) );
  }

  @Override
  public void loadFromXML( Element el )
  {
    Map<String, String> data = new HashMap<String, String>();
    // getAttribute returns an empty string when the attribute is missing, so an absent value is
    // stored as empty.
    data.put( "value", el.getAttribute( "value" ) );
    setDataInHash( data );
    saveData();
  }

  @Override
  public void serializeToXML( Element el )
  {
    extractData();
    el.setAttribute( "value", multValue );
  }
}
