/*
 * Shows a contract's web access state: a request counter with a reset button, the last logon with
 * an unlock button, the request-limit mode, and two log tabs for successful and failed logons.
 * setData sends a "WebRequestLimit" request for the contract and passes the reply to setDocument,
 * which fills the widgets from the web_limit and lastLogon elements. The reset, unlock and apply
 * buttons share one listener that calls reset with the button's action command. reset sends the
 * same action with extra attributes and renders the reply through the same setDocument, so every
 * change also refreshes the view.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_WebStat extends ContractSubPanel
{
	private JLabel label = new JLabel();
	private JLabel lastLogonLabel = new JLabel();
	private BGIntTextField limitField = new BGIntTextField();
	private JRadioButton limitDefault = new JRadioButton("Общий");
	private JRadioButton limitOff = new JRadioButton("Отключен");
	private JRadioButton limitPersonal = new JRadioButton("Персональный:");
	private BGButton unlockButton = null;
	private ButtonGroup group = new ButtonGroup();
	private JTabbedPane tabbedPane = new JTabbedPane();
	private ContractSubPanel_WebStatLog logonOkPanel = new ContractSubPanel_WebStatLog("WebStatLogOk");
	private ContractSubPanel_WebStatLog logonErrorPanel = new ContractSubPanel_WebStatLog("WebStatLogError");

	public ContractSubPanel_WebStat()
	{
		jbInit();
	}

	private void jbInit()
	{
		// One listener serves all three buttons. The action command ("reset", "unlock" or
		// "setLimit") tells reset what to send.
		ActionListener actionListener = e -> reset(e.getActionCommand());

		JPanel state = new JPanel(new GridBagLayout());
		label.setFont(new Font("Dialog", Font.BOLD, 18));
		BGButton counterReset = new BGButton("Сброс", "reset", actionListener);
		state.setBorder(new BGTitleBorder(" Счетчик обращений "));

		state.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		state.add(counterReset, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel lastLogon = new JPanel(new GridBagLayout());
		unlockButton = new BGButton("Разблокировать", "unlock", actionListener);
		lastLogon.setBorder(new BGTitleBorder("Последний вход"));

		lastLogon.add(lastLogonLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		lastLogon.add(unlockButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel limit = new JPanel(new GridBagLayout());
		BGButton setLimit = new BGButton("Применить", "setLimit", actionListener);

		group.add(limitDefault);
		group.add(limitOff);
		group.add(limitPersonal);
		// Personal limits start at 1. setDocument reads a limit of 0 as the off mode and a
		// negative limit as the common mode.
		limitField.setMinValue(1);
		limitField.setEnabled(false);

		// The field is editable only while the personal option is selected, and selecting either
		// other option disables it.
		limitPersonal.addChangeListener(e -> limitField.setEnabled(limitPersonal.getModel().isSelected()));

		limit.setBorder(new BGTitleBorder(" Лимит обращений "));

		limit.add(limitDefault, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 0), 0, 0));
		limit.add(limitOff, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 5, 5, 5), 0, 0));
		limit.add(limitPersonal, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
		limit.add(limitField, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
		limit.add(setLimit, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		tabbedPane.add(logonOkPanel, "Входы");
		tabbedPane.add(logonErrorPanel, "Ошибки");

		// Switching log tabs resets the selected log's pager and reloads it. The cast holds
		// because both tabs added above are ContractSubPanel_WebStatLog.
		tabbedPane.addChangeListener(e ->
        {
            ((ContractSubPanel_WebStatLog) tabbedPane.getSelectedComponent()).setData(true);
        });

		setLayout(new GridBagLayout());

		add(lastLogon, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(state, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(limit, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(tabbedPane, new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void setParentComponent(ContractEditor parentComponent)
	{
		// Hands the editor to the base init and to both log panels. If tab 0 is already selected,
		// setSelectedIndex fires no change event, so no reload is triggered here.
		super.init(parentComponent);
		logonOkPanel.setParentComponent(parentComponent);
		logonErrorPanel.setParentComponent(parentComponent);

		tabbedPane.setSelectedIndex(0);
	}

	public void reset(String mode)
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("WebRequestLimit");
		request.setContractId(getContractId());

		// Mode codes are 1 for the common limit, 2 for off, and 3 for personal with the field's
		// text as the limit. For example, personal with 50 typed sends mode=3 and limit=50.
		if ("setLimit".equals(mode))
		{
			if (limitDefault.getModel().isSelected())
				request.setAttribute("mode", "1");
			else if(limitOff.getModel().isSelected())
				request.setAttribute("mode", "2");
			else
			{
				request.setAttribute("mode", "3");
				request.setAttribute("limit", limitField.getText());
			}
		}
		else
		{
			// For "reset" or "unlock", the command itself becomes the attribute name with value 1,
			// so unlock sends unlock=1.
			request.setAttribute(mode, "1");
		}

		// The reply goes through setDocument, so the counter, limit and last-logon fields refresh
		// after every action.
		trySetDocument(getDocument(request));
	}

	public void setData() throws Exception
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("WebRequestLimit");
		request.setContractId(getContractId());

		setDocument(getDocument(request));
	}

	@Override
	public void setDocument(Document document) throws Exception
	{
		// Nothing is updated when the status check fails.
		if(ClientUtils.checkStatus(document))
		{
			Element limitE = XMLUtils.selectElement(document, "//web_limit");

			// limit and count are parsed with the fallbacks -1 and 0, so a missing limit selects
			// the common mode.
			int limit = Utils.parseInt(limitE.getAttribute("limit"), -1);
			int configLimit = Utils.parseInt(limitE.getAttribute("configLimit"));
			int status = Utils.parseInt(limitE.getAttribute("status"));
			int count = Utils.parseInt(limitE.getAttribute("count"), 0);

			// Examples: limit -1 selects common, 0 selects off, and 7 selects personal with 7
			// shown in the field.
			if (limit < 0)
			{
				limitDefault.setSelected(true);
				limitField.setEnabled(false);
			}
			else if (limit == 0)
			{
				limitOff.setSelected(true);
				limitField.setEnabled(false);
			}
			else
			{
				limitPersonal.setSelected(true);
				limitField.setEnabled(true);
				limitField.setText(String.valueOf(limit));
			}

			// configLimit is shown beside the common option. 0 gives "Общий (Отключен)" and 100
			// gives "Общий  (100)".
			if (configLimit == 0)
				limitDefault.setText("Общий (Отключен)");
			else
				limitDefault.setText("Общий  (" + configLimit + ")");

			// Status 0 shows the count alone, padded with spaces. Any other status appends a
			// blocked marker, so a count of 3 gives "3 [заблок.]".
			if (status == 0)
				label.setText("     " + String.valueOf(count) + "     ");
			else
				label.setText(count + " [заблок.]");

			StringBuilder sb = new StringBuilder();
			Element lastLogonE = XMLUtils.selectElement(document, "//lastLogon");

			// With no lastLogon element, the label reports no data and the unlock button is
			// hidden.
			if (lastLogonE == null)
			{
				sb.append("Нет данных");
				unlockButton.setVisible(false);
			}
			else
			{
				String ip = lastLogonE.getAttribute("ip");
				String datetime = lastLogonE.getAttribute("datetime");
				// A counter of 0 is shown as an OK logon and hides unlock. A positive counter is
				// shown as that many errors in a row and shows unlock. A negative or missing
				// counter leaves the text empty and the button's visibility as it was.
				int counter = Utils.parseInt(lastLogonE.getAttribute("counter"), -1);

				if (counter == 0)
				{
					sb.append("Статус: OK в ");
					sb.append(datetime);
					sb.append(" с ");
					sb.append(ip);
					unlockButton.setVisible(false);
				}
				else if (counter > 0)
				{
					sb.append("Статус: ОШИБКА (подряд раз: ");
					sb.append(counter);
					sb.append(") последняя в ");
					sb.append(datetime);
					sb.append(" с ");
					sb.append(ip);
					unlockButton.setVisible(true);
				}
			}

			lastLogonLabel.setText(sb.toString());
		}
	}
}
