/*
 * Runs contract creation in two cards of a CardLayout. The first card edits the number and
 * password; createContract copies them into the supplied ContractCreateData, calls
 * ContractService.contractCreate, and on success switches to the parameter card for the new
 * contract id. The visible buttons follow the step: no-wizard, create and cancel before creation,
 * only Done after it. Callers read getResult and getResultContractId once the dialog is closed.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.function.TryCall;

/**
 * Мастер создания договора по шаблону: шаг 1 - номер (вручную или по шаблону номера) и пароль,
 * договор создаётся; шаг 2 - заполнение параметров созданного договора.
 * Результат null - мастер завершён (код договора в getResultContractId(), 0 - отменён);
 * "default" - договор создаётся обычным порядком.
 */
public class PatternMasterDialog
	extends BGDialog
{
	/**
	 * Card names shared by cards.add and cardLayout.show.
	 */
	private static final String STEP_CONTRACT = "contract";
	private static final String STEP_PARAMS = "params";

	/**
	 * Only the title and titlePattern are read from it, for the caption, the tooltip and the hint
	 * label.
	 */
	private final ContractPatternInfo pattern;
	/**
	 * This is the caller's object: createContract writes the title and password into it, so the
	 * caller sees those values afterwards.
	 */
	private final ContractCreateData data;

	/**
	 * Set only by the no-wizard button; Cancel, Done and a successful create leave it null.
	 */
	private String result = null;
	/**
	 * Stays 0 until contractCreate returns, so cancelling on step 1 leaves 0.
	 */
	private int resultContractId = 0;

	private CardLayout cardLayout = new CardLayout();
	private JPanel cards = new JPanel( cardLayout );
	private JTextField title = new JTextField( 25 );
	private JPasswordField password = new JPasswordField( 15 );
	private ContractParamPanel paramPanel = new ContractParamPanel();

	private JButton defaultButton = new JButton( "Без мастера" );
	private JButton createButton = new JButton( "Создать договор" );
	private JButton doneButton = new JButton( "Готово" );
	private JButton cancelButton = new JButton( "Отмена" );

	public PatternMasterDialog( ContractPatternInfo pattern, ContractCreateData data )
	{
		super( "Мастер создания договора: " + pattern.getTitle(), true );
		this.pattern = pattern;
		this.data = data;
		jbInit();
		// CardLayout sizes the window to its largest card, so pack accounts for the 650x400
		// parameter step as well.
		pack();
		moveWindowToCenterScreen();
	}

	private void jbInit()
	{
		title.setText( Utils.maskNull( data.getCustomTitle() ) );
		title.setToolTipText( "Пусто - номер по шаблону: " + Utils.maskNull( pattern.getTitlePattern() ) );

		JPanel contractPanel = new JPanel( new GridBagLayout() );
		contractPanel.setBorder( new BGTitleBorder( " Шаг 1: договор " ) );
		contractPanel.add( new JLabel( "Номер договора:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		contractPanel.add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		contractPanel.add( new JLabel( "Пароль:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		contractPanel.add( password, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		contractPanel.add( new JLabel( "Шаблон номера: " + Utils.maskNull( pattern.getTitlePattern() ) ), new GridBagConstraints( 0, 2, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		JPanel paramsStep = new JPanel( new BorderLayout() );
		paramsStep.setBorder( new BGTitleBorder( " Шаг 2: параметры договора (двойной щелчок - изменить) " ) );
		paramsStep.add( paramPanel, BorderLayout.CENTER );
		paramsStep.setPreferredSize( new java.awt.Dimension( 650, 400 ) );

		cards.add( contractPanel, STEP_CONTRACT );
		cards.add( paramsStep, STEP_PARAMS );

		defaultButton.addActionListener( e -> {
			result = "default";
			dispose();
		} );
		createButton.addActionListener( e -> createContract() );
		doneButton.addActionListener( e -> dispose() );
		// Done stays hidden until the contract exists.
		doneButton.setVisible( false );
		cancelButton.addActionListener( e -> dispose() );

		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( defaultButton );
		buttons.add( createButton );
		buttons.add( doneButton );
		buttons.add( cancelButton );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( cards, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		cardLayout.show( cards, STEP_CONTRACT );
	}

	private void createContract()
	{
		String customTitle = title.getText().trim();
		// The field is trimmed, and an empty result is sent as null; the tooltip describes that
		// case as numbering by the pattern.
		data.setCustomTitle( customTitle.isEmpty() ? null : customTitle );
		String pswd = new String( password.getPassword() );
		// An empty password is also sent as null.
		data.setPassword( pswd.isEmpty() ? null : pswd );

		// If contractCreate throws, the assignment and the rest of the lambda do not run, so the
		// dialog stays on step 1 with its buttons and resultContractId stays 0.
		TryCall.call( () -> {
			resultContractId = ClientContext.getKernelContext().getWebService( ContractService.class, 0 ).contractCreate( data );

			// The parameter panel is bound to the id of the newly created contract.
			paramPanel.init( "contract", 0, resultContractId );
			paramPanel.trySetData();
			cardLayout.show( cards, STEP_PARAMS );
			setTitle( "Мастер создания договора: параметры договора" );
			defaultButton.setVisible( false );
			createButton.setVisible( false );
			// Once the contract exists, only Done remains among the buttons.
			cancelButton.setVisible( false );
			doneButton.setVisible( true );
			pack();
		} );
	}

	/**
	 * null - мастер завершён (создан договор или отказ), иначе договор создаётся обычным порядком.
	 */
	public String getResult()
	{
		return result;
	}

	/**
	 * 0 when no contract was created.
	 */
	public int getResultContractId()
	{
		return resultContractId;
	}
}
