/*
 * Shows a contract panel that lists extra server-side actions in a combo box and runs the chosen
 * one on request. setData sends an "AdditionalActionList" request and fills the combo from the
 * list element of the reply. doAction sends "AdditionalAction" with the selected id as action_id
 * and shows the returned report as plain text or as serialized HTML. It then reloads the list
 * through trySetData. Both requests use the inherited module field and the current contract id.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_Additional extends ContractSubPanel
{
    /**
     * Filled by setData; the id of its selected entry is sent as the action_id attribute when an
     * action runs.
     */
    private BGComboBox<ComboBoxItem> actionCb = new BGComboBox<ComboBoxItem>();
    /**
     * One viewer serves both result formats, so its content type is switched before each setText
     * call.
     */
    private JEditorPane reportTa = new JEditorPane();

    public ContractSubPanel_Additional()
    {
        jbInit();
    }

    private void jbInit()
    {
        setLayout( new GridBagLayout() );

        // The report is output only, so editing is turned off.
        reportTa.setEditable( false );

        BGButton doAction = new BGButton( "Выполнить" );

        JPanel actionPanel = new JPanel( new GridBagLayout() );
        actionPanel.setBorder( new BGTitleBorder( " Действие " ) );
        // The combo gets all extra width (weightx 1.0), while the button keeps its preferred size.
        actionPanel.add( actionCb, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        actionPanel.add( doAction, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        JPanel reportPanel = new JPanel( new GridBagLayout() );
        reportPanel.setBorder( new BGTitleBorder( "Отчет" ) );
        reportPanel.add( new JScrollPane( reportTa ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        add( actionPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Only the report panel has weighty 1.0, so it takes all extra height and the action row
        // keeps a fixed height.
        add( reportPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        doAction.addActionListener( e -> doAction() );
    }

    @Override
    public void setData() throws Exception
    {
        // Clearing first means the combo stays empty when the status check fails, instead of
        // showing actions from an earlier load.
        actionCb.removeAllItems();

        Request request = new Request().setModule( module ).setAction( "AdditionalActionList" ).setContractId( getContractId() );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            Element list = XMLUtils.selectElement( doc, "//list" );
            ClientUtils.buildComboBox( actionCb, list, "" );
        }
    }

    private void doAction()
    {
        // A blank id ends the method here with an error dialog, before any confirmation is asked.
        String id = ClientUtils.getIdFromComboBox( actionCb );
        if( Utils.isBlankString( id ) )
        {
            ClientUtils.showErrorMessageDialog( "Выберите действие!" );
            return;
        }

        // The request is sent only on a Yes answer; No or closing the dialog does nothing.
        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Выполнить действие?", "Выполнение доп. действия", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            Request request = new Request()
                .setModule( module )
                .setContractId( getContractId() )
                .setAction( "AdditionalAction" )
                .setAttribute( "action_id", id );

            Document doc = getDocument( request );
            if( ClientUtils.checkStatus( doc ) )
            {
                tryCall( () -> {
                    // The reply decides how it is shown: a report child is rendered as plain text
                    // lines, otherwise the html child is serialized and rendered as HTML.
                    Element report = XMLUtils.selectElement( doc.getDocumentElement(), "report" );
                    if( report != null )
                    {
                        reportTa.setContentType( "text/plain" );
                        reportTa.setText( ClientUtils.linesToString( report ) );
                    }
                    else
                    {
                        report = XMLUtils.selectElement( doc.getDocumentElement(), "html" );
                        reportTa.setContentType( "text/html" );

                        StringWriter sw = new StringWriter();

                        try
                        {
                            Properties properties = XMLUtils.getSerializeProperties( "UTF-8", true, true );
                            // A serialization failure is shown in a dialog but does not stop the
                            // method; whatever reached the writer, possibly nothing, is still set
                            // as the text.
                            XMLUtils.serialize( report, new StreamResult( sw ), properties );
                        }
                        catch( Exception ex )
                        {
                            ClientUtils.showErrorMessageDialog( ex );
                        }

                        reportTa.setText( sw.toString() );
                    }
                } );

                // The list is reloaded after each executed action, so the combo shows the server's
                // current options and its selection is rebuilt.
                trySetData();
            }
        }
    }
}
