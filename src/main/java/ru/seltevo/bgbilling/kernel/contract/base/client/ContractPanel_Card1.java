/*
 * Full contract card view. setData fetches the card as HTML from the contract module, shows it in
 * a read-only text pane and keeps the text in html. A toolbar lets the user save or print that
 * stored HTML, mail the card to an address picked from the contract parameters, or switch to a
 * read-only pane showing the card as XML from the card web service. Save and print therefore use
 * whatever the last setData loaded.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.print.HtmlPrinter;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGEmailDialog;

/**
 * Закладка «Полная карта»
 * 
 */
public class ContractPanel_Card1 extends ContractPanel
{
	private static final String VIEWER_TAB = "viewer";

	private static final String XML_TAB = "xml";

	/**
	 * Last HTML loaded by setData, with meta tags removed; save and print read it.
	 */
	private String html;

	private JPanel xmlPanel = new JPanel(new GridBagLayout());

	private JPanel htmlPanel = new JPanel(new GridBagLayout());

	private JTextArea xmlText = new JTextArea();

	private JTextPane textPane = new JTextPane();

	/**
	 * @param editor
	 */
	public ContractPanel_Card1(ContractEditor editor,
			ContractPanel_Card parent)
	{
		this.init(editor);

		htmlPanel.add(new JScrollPane(textPane), new GridBagConstraints(0, 0,
				1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		htmlPanel.setVisible(true);

		xmlText.setEditable(false);
		xmlPanel.add(new JScrollPane(xmlText), new GridBagConstraints(0, 0, 1,
				1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// Only one of the two panels is visible at a time, and the XML button flips both.
		xmlPanel.setVisible(false);

		textPane.setContentType("text/html");
		textPane.setEditable(false);

		JPanel bodyPanel = new JPanel(new CardLayout());
		bodyPanel.add(htmlPanel, VIEWER_TAB);
		bodyPanel.add(xmlPanel, XML_TAB);

		setLayout(new GridBagLayout());

		add(getButtonPanel(), new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		add(bodyPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
				1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
	}

	/**
	 * Формирование кнопок «Печать», «Сохранить в файл», «Отправить email» и
	 * «XML». «Печать», «Сохранить в файл» и «Отправить email» вызывают
	 * соответствующие методы панели «Полная карта». «XMl» переключает
	 * закладку на показ страницы с xml-данными.
	 * 
	 * @return
	 */
	private JPanel getButtonPanel()
	{
		// xml-button
		JButton xmlButton = new JButton("XML");
		xmlButton.addActionListener(e -> {
			// Showing the XML reloads it from the service every time, while hiding it sends no
			// request.
			boolean visible = xmlPanel.isVisible();
			if (!visible) {
				setXML();
			}
			xmlPanel.setVisible(!visible);
			htmlPanel.setVisible(visible);
		});

		// print, save, email-button
		BGButtonPanel buttonPanel = new BGButtonPanel(new BGButtonPanel.ButtonItem[] {
				BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M });

		buttonPanel.addActionListener(e -> ContractPanel_Card1.this.buttonPanel_actionPerformed(e));

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(xmlButton,
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 5, 0, 25), 0,
						0));

		panel.add(buttonPanel, new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		// The strut takes all extra width, so the buttons stay at the left.
		panel.add(Box.createHorizontalStrut(8), new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Обработчик для кнопок «Печать», «Сохранить в файл» и «Отправить email».
	 * Тут же происходит отсылка email'а, а результат отсылки отображается в
	 * сообщении от системы.
	 * 
	 * @param e
	 */
	public void buttonPanel_actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if (command != null) {
			if (BGButtonPanel.SAVE_M.getActionCommand().equals(command)) {
				BGFileChooser fch = new BGFileChooser(this);
				if (fch.showSaveDialog() == JFileChooser.APPROVE_OPTION) {
					// Writes the stored HTML to the chosen file; cancelling the dialog writes
					// nothing.
					tryCall(() -> ClientUtils.saveHtmlFile(html, fch.getSelectedFile()));
				}
			} else if (BGButtonPanel.EMAIL_M.getActionCommand().equals(command)) {
				BGEmailDialog dialog = new BGEmailDialog();
				// Обработчик выбора адреса: отправляет карточку на выбранный
				// email
				dialog.addPropertyChangeListener(evt -> {
					// The dialog reports the chosen address as selectEmail. The card request then
					// carries that address and a fixed subject, and a passing status check brings
					// up a confirmation message.
					if (evt.getPropertyName().equals("selectEmail")) {

						Request request = getRequest()
								.setAttribute("email", String.valueOf(evt.getNewValue()))
								.setAttribute("email_subject", "Карточка договора");

						if (ClientUtils.checkStatus(getDocument(request))) {
							JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
											"Письмо отправлено",
											"Сообщение",
											JOptionPane.INFORMATION_MESSAGE);
						}
					}
				});
				// Заполняем выпадающий список адресов
				dialog.loadEmailListFromContractParameter(getContractId(), 0);
				dialog.setVisible(true);
			} else if (BGButtonPanel.PRINT_M.getActionCommand().equals(command)) {
				new HtmlPrinter(html, 800, 600);
			}
		}
	}

	/**
	 * Загрузка текущей версии карточки договора
	 */
	public void setData()
	{
		tryCall(() -> {
			Request request = getRequest().setAttribute("contentType", "html");

			html = TransferManager.getString(request);
			// Removes every meta tag in any letter case, for example <META charset=utf-8>, before
			// display; the lazy (.)+? stops at the first closing bracket after the tag name.
			html = html.replaceAll("<[Mm][Ee][Tt][Aa](.)+?>", "");

			textPane.setText(html);
		});
	}

	/**
	 * Установка текущего содержимого xml-panel.
	 */
	private void setXML()
	{
		// Asks the card service for the XML form with a null second argument; any failure is
		// handled through tryCall.
		tryCall(() -> xmlText.setText(
							getContext().getWebService(ContractCardService.class)
								.contractCardXml(getContractId(), null, "xml")
					)
		);
	}

	/**
	 * Подготовка реквеста к запросу карточки договора.
	 * 
	 * @return
	 */
	private Request getRequest()
	{
		// Base request for the card: the contract module, the ContractCard action, this contract
		// id and HTML content. setData and the email handler each add attributes to it.
		return new Request()
				.setModule("contract")
				.setAction("ContractCard")
				.setAttribute("cid", getContractId())
				.setAttribute("contentType", "html");
	}
}
