/*
 * Shows the printable cards of one contract. A combo box lists the contract's cards, and a
 * card-layout body shows the selected card in one of three tabs: rendered in the viewer, as its
 * XML data, or as its XSL template. setData loads the card list once through init and then renders
 * the selected card. Switching tabs or cards goes through showSelected, which refreshes only the
 * visible tab. The scale combo box sets the viewer's scale factor and stores the chosen value in
 * the user setup, and the toolbar saves the card as PDF, mails it or prints it.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.AWTViewer;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGFileFilter;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGEmailDialog;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Страница с карточками договора.
 *
 */
public class ContractPanel_Card2 extends ContractPanel
{
	/**
	 * Action commands of the three tab buttons, also used as the card-layout names, so the shared
	 * button listener can show a tab straight from event.getActionCommand().
	 */
	private static final String TAB_XML = "xml";
	private static final String TAB_XSL = "xsl";
	private static final String TAB_VIEWER = "viewer";

	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	private AWTViewer viewer = new AWTViewer();

	private JButton docButton = new JButton();
	private JButton xmlButton = new JButton();
	private JButton xslButton = new JButton();

	/**
	 * Cards of the contract; the selected item's id is sent as the card type in every request
	 * built by getRequest.
	 */
	private BGUComboBox<ContractCard> card = new BGUComboBox<>();

	private JPanel bodyPanel = new JPanel( new CardLayout());

	private JPanel xmlPanel = new JPanel( new GridBagLayout());
	private JPanel xslPanel = new JPanel( new GridBagLayout());

	private JTextArea xmlText = new JTextArea();
	private JTextArea xslText = new JTextArea();

	private ContractService contractService = null;

	private ContractPanel_Card parent = null;

	// список масштабирования доступных для установки
	private JComboBox<ComboBoxItem> scale = new JComboBox<>();
	/**
	 * Percentages offered for scaling; the viewer factor is the value divided by 100, so 150 gives
	 * 1.5.
	 */
	private List<Integer> scaleItems = Arrays.asList(100, 150, 175, 200, 225, 250, 275, 300);

	/**
	 * parent is stored after the UI is built; in this class it is read only by init(), which runs
	 * from setData after construction.
	 */
	public ContractPanel_Card2( ContractEditor editor, ContractPanel_Card parent)
	{
		init( editor);

		jbInit();

		pagePanel.setKey(getClass().getName());

		this.parent = parent;
	}

	private void jbInit()
	{
		docButton.setText("DOC");
		docButton.setActionCommand(TAB_VIEWER);

		xmlButton.setText("XML");
		xmlButton.setActionCommand(TAB_XML);

		xslButton.setText("XSL");
		xslButton.setActionCommand(TAB_XSL);

		scale.removeAllItems();
		// Each item wraps the Integer percent, which the loop below and scale_itemStateChanged
		// cast back to compute the factor.
		scaleItems.forEach( scaleValue -> scale.addItem(new ComboBoxItem( scaleValue, String.valueOf( scaleValue))));

		// Saved scale from the user setup, defaulting to the fourth entry of scaleItems, 200
		// percent.
		int scaleItem = getSetup().getInt("contract.card.scale", scaleItems.get(3).intValue());

		for( int i = 0; i < scale.getItemCount(); i++)
		{
			// Matches by string form, because the setup value is an int while the items hold
			// Integer objects; if nothing matches, for example a saved 120, the combo box keeps
			// its first item selected and the viewer factor is not set here.
			if( String.valueOf(scale.getItemAt(i).getObject()).equals(String.valueOf( scaleItem)))
			{
				scale.setSelectedItem( scale.getItemAt(i));
				try{ viewer.setScaleFactor( ((Integer)scale.getItemAt(i).getObject()).intValue()/100d);}catch(Exception e){}
				break;
			}
		}

		BGButtonPanel controlPanel = new BGButtonPanel( new BGButtonPanel.ButtonItem[]{ BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M});
		controlPanel.addActionListener( event -> controlActionPerformed( event));

		int gridx=0;
		JPanel topPanel = new JPanel( new GridBagLayout());
		topPanel.add( docButton, 		new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 30, 0, 5), 0, 0));
		topPanel.add( xmlButton,		new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 5, 0, 5), 0, 0));
		topPanel.add( xslButton,		new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 5, 0, 5), 0, 0));
		topPanel.add( controlPanel, 	new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 	new Insets( 0, 30, 0, 5), 0, 0));
		topPanel.add( Box.createHorizontalGlue(), 	new GridBagConstraints( gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,	new Insets( 5, 5, 5, 5), 0, 0));
		topPanel.add( new JLabel(" Размер: "), 	new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 20, 0, 0), 0, 0));
		topPanel.add( scale, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 5, 0, 0), 0, 0));
		topPanel.add( pagePanel, 		new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets( 0, 20, 0, 0), 0, 0));

		xslPanel.add( new JScrollPane( xslText), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));

		xmlText.setEditable( false);
		xmlPanel.add( new JScrollPane( xmlText), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));

		viewer.setVisible( true);

		bodyPanel.add( viewer, TAB_VIEWER);
		bodyPanel.add( xmlPanel, TAB_XML);
		bodyPanel.add( xslPanel, TAB_XSL);

		((CardLayout)bodyPanel.getLayout()).show( bodyPanel, TAB_VIEWER);

		setLayout( new GridBagLayout());
		add( card, 		new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,		new Insets( 5, 15, 5, 5), 0, 0));
		add( topPanel, 	new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,	new Insets( 5, 5, 5, 15), 0, 0));
		add( bodyPanel,	new GridBagConstraints( 0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,		new Insets( 0, 0, 0, 0), 0, 0));

		// Shared by the three tab buttons: it shows the tab named by the action command, then
		// fills it for the selected card. showSelected sees the new tab because CardLayout.show
		// leaves only that card visible.
		ActionListener ac = event -> {
			((CardLayout)bodyPanel.getLayout()).show( bodyPanel, event.getActionCommand());
			showSelected();
		};

		docButton.addActionListener(ac);
		xmlButton.addActionListener(ac);
		xslButton.addActionListener(ac);

		// Registered after the saved scale was selected above, so restoring that value does not
		// write it back to the setup.
		scale.addItemListener( event -> scale_itemStateChanged( event));

		// The page control counts from 1 and the viewer from 0, so page 1 shows viewer page 0.
		pagePanel.addToHandler( pageEvent -> tryCall( () -> viewer.showPage( pagePanel.getPageIndex() - 1)));

		// Reacts only to SELECTED, since changing the card also fires DESELECTED for the previous
		// one.
		card.addItemListener( event -> {
			if( event.getStateChange() == ItemEvent.SELECTED){
				showSelected();
			}
		});

		// Mouse scaling steps one entry through scaleItems and stops at 100 and 300; changing the
		// selected index fires scale_itemStateChanged, which applies and saves the new factor.
		viewer.setMouseScaleListener(
			new AWTViewer.MouseScaleListener(){
				public void scaleUp(){
					if(scale.getSelectedIndex() < scale.getItemCount()-1)
					{
						scale.setSelectedIndex(scale.getSelectedIndex()+1);
					}
				}
				public void scaleDown(){
					if(scale.getSelectedIndex()>0){
						scale.setSelectedIndex(scale.getSelectedIndex()-1);;
					}
				}
			}
		);
	}

	// обновление содержимого видимой вкладки для выбранной карточки
	private void showSelected(){
		if( viewer.isVisible()){
			showCard();
		}else if( xmlPanel.isVisible()){
			// With no card selected, the XML and XSL tabs are requested with an empty type.
			setXML( Optional.ofNullable( card.getSelectedItem()).map( carditem -> carditem.getId()).orElse(""));
		}else if( xslPanel.isVisible()){
			setXSL( Optional.ofNullable( card.getSelectedItem()).map( carditem -> carditem.getId()).orElse(""));
		}
	}

	private void controlActionPerformed( ActionEvent e)
	{
		String command = e.getActionCommand();

		if( command != null)
		{
			if( BGButtonPanel.SAVE_M.command.equals( command))
		    {
				// The file chooser opens before the card is checked; if no card is selected, the
				// dialog still appears but nothing is saved.
				BGFileChooser fch = new BGFileChooser( this);
				fch.addChoosableFileFilter( new BGFileFilter( "pdf", "PDF"));

		    	if( fch.showSaveDialog() == JFileChooser.APPROVE_OPTION)
				{
					ContractCard item = card.getSelectedItem();
					if( item  == null)
					{
						return;
					}

					// This is the viewer's request plus a contentType attribute asking for PDF
					// bytes, which are written with .pdf as the extension argument.
					Request request = getRequest( item.getId()).setAttribute( "contentType", "application/pdf");
					byte[] out = getBytes( request);
					tryCall(() -> ClientUtils.saveBinaryFile( out, fch.getSelectedFile(), ".pdf"));
		    	}
		    }
		    else if( BGButtonPanel.EMAIL_M.command.equals( command))
		    {
		    	ContractCard item = card.getSelectedItem();
				if( item  == null)
				{
					return;
				}

				BGEmailDialog dialog = new BGEmailDialog();

				// Mail is sent only once the dialog reports a chosen address through the
				// selectEmail property. The address goes in the maildest attribute of the card
				// request, and the success message shows only if the server status check passes.
				dialog.addPropertyChangeListener( (PropertyChangeEvent evt) ->
		        {
		         if( evt.getPropertyName().equals( "selectEmail") == true)
		         {
		             Request mailRequest = getRequest( item.getId()).setAttribute("maildest", String.valueOf(evt.getNewValue()));
		             if( ClientUtils.checkStatus( getDocument( mailRequest)))
		             {
		            	 JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Письмо отправлено", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
		             }
		         }
		        });

				dialog.loadEmailListFromContractParameter( getContractId(), 0);
				dialog.setVisible( true);
		    }
		    else if( BGButtonPanel.PRINT_M.command.equals( command))
		    {
		    	viewer.print();
		    }
		}
	}

	void scale_itemStateChanged( ItemEvent e)
	{
		// 2 is ItemEvent.DESELECTED; only the selection of the new value is handled, so each
		// change applies the factor once.
		if( e.getStateChange() == 2){
			return;
		}
		ComboBoxItem selectedScaleValue = (ComboBoxItem)scale.getSelectedItem();
		if( selectedScaleValue != null){
			tryCall(() -> {
				Object obj = selectedScaleValue.getObject();
				// Stores the percent under contract.card.scale and saves the user config before
				// applying the factor, so the next jbInit restores it.
				getSetup().set("contract.card.scale", String.valueOf(obj));
				getSetup().saveUserConfig();
				viewer.setScaleFactor(((Integer)selectedScaleValue.getObject()).intValue()/100d);
			});
		}
	}

	public void setData(){
		// Loads the card list only on the first call; later calls just render the selected card
		// again.
		if(!init){
			init();
		}
		showCard();
	}

	public void init(){
		init=true;
		tryCall(() -> {
			card.setData(getContractService().contractCardList( getContractId()));
			// Tells the owning panel which tab to activate: 1 when the contract has no cards, 2
			// otherwise.
			parent.setActiveTab(card.getData().isEmpty() ? 1 : 2);
		});
	}

	public void showCard(){
		ContractCard item = card.getSelectedItem();
		if( item  == null){
			return;
		}

		Request request = getRequest( item.getId());

		Document doc = TransferManager.getDocument( request);

		// Renders only when the status check passes. The page control is reset to page 1 and given
		// at least one page, so a document reporting 0 pages still shows 1.
		if( ClientUtils.checkStatus( doc))
		{
			tryCall(() -> {
				viewer.setData( doc);
				pagePanel.setPageIndex( 1);
				pagePanel.setPageCount( viewer.getNumberOfPages()>0 ? viewer.getNumberOfPages() : 1);
			});
		}
	}

	/**
	 * Every request carries the contract id as cid and the card id as type; saving and mailing add
	 * their own attributes to the returned request.
	 */
	private Request getRequest( String type){
		return new Request()
				.setModule( "contract")
				.setAction( "ContractCard2")
				.setAttribute( "cid", getContractId())
				.setAttribute( "type", type);
	}

	private void setXML( String type){
		// Fetches the card's data for this contract as text in xml format and shows it read-only.
		tryCall(() -> xmlText.setText(getContext().getWebService( ContractCardService.class).contractCardXml( getContractId(), type, "xml")));
	}

	private void setXSL( String type){
		// The XSL text is fetched by card type alone, without the contract id.
		tryCall(() -> xslText.setText(getContext().getWebService( ContractCardService.class).contractCardXsl( type)));
	}

	private ContractService getContractService(){
		return Optional.ofNullable( contractService).orElse( contractService = getContext().getPort(ContractService.class, 0));
	}
}
