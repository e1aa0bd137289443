/*
 * Edits the mail settings of one letter of one component. Refresh loads components into the left
 * list. Selecting a component calls loadMails, which resets current and loads that component's
 * letters; selecting a letter calls loadConfig, which fetches its MailConfig into current and
 * fills the editor. The save button writes the fields back into current and sends it with
 * mailConfigUpdate. current is the state shared between loading and saving, and save does nothing
 * useful until a letter has been loaded.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.common.Utils;

/**
 * Настройка писем: компонент (ядро, модуль, плагин) и его письмо слева, справа тема, шаблон текста
 * и обработчик письма (свои или по умолчанию) с общими шаблоном и обработчиком по умолчанию.
 */
public class MailLetterPanel
	extends BGUPanel
{
	private JList<ComponentItem> components = new JList<>();
	private JList<MailItem> mails = new JList<>();

	private JComboBox<MailConfig.SubjectMode> subjectMode = new JComboBox<>( MailConfig.SubjectMode.values() );
	private JTextField subjectCustom = new JTextField();
	private JComboBox<MailConfig.PatternMode> patternMode = new JComboBox<>( MailConfig.PatternMode.values() );
	private JTextArea patternCustom = new JTextArea( 8, 50 );
	private JTextArea patternDefault = new JTextArea( 6, 50 );
	private JComboBox<MailConfig.HandlerMode> handlerMode = new JComboBox<>( MailConfig.HandlerMode.values() );
	private JTextField handlerCustom = new JTextField();
	private JTextField handlerDefault = new JTextField();
	private JTextArea handlerParams = new JTextArea( 3, 50 );

	/**
	 * The settings last loaded by loadConfig. It is null after a component change until a letter
	 * is chosen, and save refuses while it is null.
	 */
	private MailConfig current;

	private MailService getService()
	{
		return getContext().getWebService( MailService.class, 0 );
	}

	@Override
	protected void jbInit()
	{
		components.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		mails.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Both listeners ignore events while the selection is still adjusting, so each click
		// triggers a single load.
		components.addListSelectionListener( e -> {
			if( !e.getValueIsAdjusting() )
			{
				loadMails();
			}
		} );
		mails.addListSelectionListener( e -> {
			if( !e.getValueIsAdjusting() )
			{
				loadConfig();
			}
		} );

		JPanel left = new JPanel( new GridBagLayout() );
		JScrollPane componentScroll = new JScrollPane( components );
		componentScroll.setBorder( new BGTitleBorder( " Компоненты " ) );
		JScrollPane mailScroll = new JScrollPane( mails );
		mailScroll.setBorder( new BGTitleBorder( " Письма " ) );
		left.add( componentScroll, new GridBagConstraints( 0, 0, 1, 1, 1, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		left.add( mailScroll, new GridBagConstraints( 0, 1, 1, 1, 1, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JButton saveButton = new JButton( "Сохранить" );
		// tryCall is needed because save declares throws Exception.
		saveButton.addActionListener( e -> tryCall( this::save ) );

		JPanel editor = new JPanel( new GridBagLayout() );
		editor.setBorder( new BGTitleBorder( " Письмо " ) );
		// Each row call places one line and returns the next index; after the six rows y is 6,
		// where the save button spans all three columns.
		int y = 0;
		y = row( editor, y, "Тема:", subjectMode, subjectCustom );
		y = row( editor, y, "Шаблон:", patternMode, new JScrollPane( patternCustom ) );
		// Rows without a mode selector pass null and leave column 1 empty.
		y = row( editor, y, "Шаблон по умолчанию:", null, new JScrollPane( patternDefault ) );
		y = row( editor, y, "Обработчик:", handlerMode, handlerCustom );
		y = row( editor, y, "Обработчик по умолчанию:", null, handlerDefault );
		y = row( editor, y, "Параметры обработчика:", null, new JScrollPane( handlerParams ) );
		editor.add( saveButton, new GridBagConstraints( 0, y, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// The editor sits in a scroll pane, so fields below the visible height can still be
		// reached.
		JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane( editor ) );
		split.setDividerLocation( 250 );
		setLayout( new GridBagLayout() );
		add( split, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * Lays out one form row: the label in column 0, an optional mode selector in column 1, and the
	 * field in column 2, which alone takes extra width (weightx 1).
	 */
	private static int row( JPanel panel, int y, String label, java.awt.Component mode, java.awt.Component field )
	{
		panel.add( new JLabel( label ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		if( mode != null )
		{
			panel.add( mode, new GridBagConstraints( 1, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		}
		panel.add( field, new GridBagConstraints( 2, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		return y + 1;
	}

	@Override
	protected void initActions()
	{
		// Wraps each DTO from mailComponentList in a ComponentItem, so the list shows its title
		// and letter count.
		new BGActionRefresh( this, e -> components.setListData( getService().mailComponentList().stream().map( ComponentItem::new ).toArray( ComponentItem[]::new ) ) );
	}

	private void loadMails()
	{
		ComponentItem component = components.getSelectedValue();
		// Clearing current before the reload stops a save from sending a letter of the previously
		// selected component.
		current = null;
		if( component == null )
		{
			// Replacing the list data clears the letter selection, so the letter listener's
			// loadConfig then returns early.
			mails.setListData( new MailItem[0] );
			return;
		}
		// Letters are requested by componentId(), which is the component name or its module code.
		tryCall( () -> mails.setListData( getService().mailList( component.componentId() ).stream().map( MailItem::new ).toArray( MailItem[]::new ) ) );
	}

	private void loadConfig()
	{
		ComponentItem component = components.getSelectedValue();
		MailItem mail = mails.getSelectedValue();
		// Without both selections nothing is loaded, and the fields keep whatever they showed
		// before.
		if( component == null || mail == null )
		{
			return;
		}
		tryCall( () -> {
			// The lookup uses the component id, the DTO's module id and the letter key. The
			// returned object becomes current and is what save later changes and sends.
			current = getService().mailConfigGet( component.componentId(), component.dto.getModuleId(), mail.dto.getKey() );
			subjectMode.setSelectedItem( current.getSubjectMode() );
			subjectCustom.setText( Utils.maskNull( current.getSubjectCustom() ) );
			patternMode.setSelectedItem( current.getPatternMode() );
			patternCustom.setText( Utils.maskNull( current.getPatternCustom() ) );
			patternDefault.setText( Utils.maskNull( current.getPatternDefault() ) );
			handlerMode.setSelectedItem( current.getHandlerMode() );
			handlerCustom.setText( Utils.maskNull( current.getHandlerCustom() ) );
			handlerDefault.setText( Utils.maskNull( current.getHandlerDefault() ) );
			handlerParams.setText( Utils.maskNull( current.getHandlerParams() ) );
		} );
	}

	private void save()
		throws Exception
	{
		if( current == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите письмо" );
			return;
		}
		// All nine editable fields are copied back, including the default pattern and default
		// handler, so those edits are sent too.
		current.setSubjectMode( (MailConfig.SubjectMode)subjectMode.getSelectedItem() );
		current.setSubjectCustom( subjectCustom.getText() );
		current.setPatternMode( (MailConfig.PatternMode)patternMode.getSelectedItem() );
		current.setPatternCustom( patternCustom.getText() );
		current.setPatternDefault( patternDefault.getText() );
		current.setHandlerMode( (MailConfig.HandlerMode)handlerMode.getSelectedItem() );
		// Only the handler names are trimmed; subject, pattern and parameter text go out exactly
		// as typed.
		current.setHandlerCustom( handlerCustom.getText().trim() );
		current.setHandlerDefault( handlerDefault.getText().trim() );
		current.setHandlerParams( handlerParams.getText() );
		// componentId, moduleId and key are not set here and stay as mailConfigGet returned them.
		getService().mailConfigUpdate( current );
		ClientUtils.showMessageDialog( "Настройки письма сохранены" );
	}

	private static class ComponentItem
	{
		private final MailComponentDto dto;

		ComponentItem( MailComponentDto dto )
		{
			this.dto = dto;
		}

		/**
		 * Компонент указывается именем, без имени - кодом модуля.
		 */
		String componentId()
		{
			// For example, a blank name with module id 5 gives "5"; a non-blank name is used as
			// is.
			return Utils.notBlankString( dto.getComponentName() ) ? dto.getComponentName() : String.valueOf( dto.getModuleId() );
		}

		@Override
		public String toString()
		{
			// Shows the title, with the component name as the maskNull fallback, followed by the
			// letter count, e.g. "Title (3)".
			return Utils.maskNull( dto.getComponentTitle(), dto.getComponentName() ) + " (" + dto.getMailCount() + ")";
		}
	}

	private static class MailItem
	{
		private final MailDto dto;

		MailItem( MailDto dto )
		{
			this.dto = dto;
		}

		@Override
		public String toString()
		{
			// Shows the letter title, with its key as the maskNull fallback.
			return Utils.maskNull( dto.getTitle(), dto.getKey() );
		}
	}
}
