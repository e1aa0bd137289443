/*
 * Scheduled billing task that mails contracts whose balance is below the credit limit they will
 * have after a pending limit change. initTask must succeed first: it reads, from the task setup,
 * the contract parameter id that holds the address and the mail subject. executeTask then reads
 * the full list of limit change tasks over the slave connection and checks each contract and its
 * balance over the master connection. For each contract that qualifies, sendEmail builds a small
 * XML document and renders it through the debt_mail.xsl template into an HTML letter.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import seltevo.billing.server.contract.bean.LimitChangeTask;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Задача отправки сообщений должникам
 */
public class DebtMailSender extends TaskBase
{
	/**
	 * Contract parameter id that holds the e-mail address; it stays zero until initTask reads
	 * email.pid.
	 */
	private int pid = 0;
	/**
	 * Default subject, replaced by email.subject from the task setup when that key is present.
	 */
	private String subject = "Сообщение о задолженности";

	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача отправки сообщений должникам.";
	}

	@Override
	protected boolean initTask()
	{
		boolean result = true;

		// параметр задачи - ид. параметра договора с адресом e-mail
		pid = taskSetup.getInt("email.pid", -1);
		// Zero or a negative id, including the -1 default used when the key is absent, makes
		// initTask report failure.
		if(pid <= 0)
		{
			result = false;
			getLogger().error("Param email.pid not found!");
		}

		subject = taskSetup.get("email.subject", subject);

		return result;
	}

	@Override
	protected void executeTask()
	{
		try(Connection con = setup.getDBConnectionFromPool();
			Connection conSlave = setup.getDBSlaveConnectionFromPool();
			BalanceUtils bu = new BalanceUtils(con);
			ContractDao contractDao = new ContractDao(con, 0))
		{
			LimitManager moveTaskManager = new LimitManager(conSlave);
			List<LimitChangeTask> tasks = moveTaskManager.getFullTaskList();

			for (LimitChangeTask task : tasks)
			{
				Contract contract = contractDao.get(task.getContractId());

				if (contract == null)
				{
					this.getLogger().error("Contract ID#" + task.getContractId() + " not found!");
					continue;
				}

				// This is the limit the contract would have after the task: the current limit
				// minus the task delta, so a limit of -100 and a delta of 50 give -150.
				BigDecimal limitAfterTaskDo = contract.getBalanceLimit().subtract(task.getDeltaSum());
				BigDecimal balance = bu.getBalance(getOperatingTime().getTime(), contract.getId());

				// Only a balance strictly below that future limit sends mail: against the -150
				// above, a balance of -200 qualifies, while -120 or exactly -150 does not.
				if (balance.compareTo(limitAfterTaskDo) < 0)
				{
					// A text-type parameter value takes precedence, the email-type value is the
					// fallback, and null means neither holds an address; because orElse takes a
					// ready value, the email-type lookup runs even when the text value is present.
					String email = contractDao.optContractParameterTextAsString(contract.getId(), pid)
							.orElse(contractDao.optContractParameterEmailAsString(contract.getId(), pid)
									.orElse(null));

					if (Utils.notBlankString(email))
					{
						getLogger().info("Sending " + contract.getTitle() + " on " + email);
						// A BGException from sending is logged, and the remaining contracts
						// in the list still get their mail in this run.
						try
						{
							sendEmail(contract, balance, task, email);
						}
						catch (BGException ex)
						{
							getLogger().error("Sending to contract " + contract.getTitle() + " failed", ex);
						}
					}
					else
						getLogger().debug("Contract " + contract.getTitle() + " not email found");
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception outside the per-contract send, such as a failed connection or lookup,
			// ends the whole run and is stored in error.
			logError(ex);
			error = ex;
		}
	}

	private void sendEmail(Contract contract, BigDecimal balance, LimitChangeTask task, String email) throws BGException
	{
		try
		{
			Document doc = XMLUtils.newDocument();
			Element data = doc.createElement("data");
			doc.appendChild(data);

			Element contractEl = XMLUtils.createElement(data, "contract");
			contractEl.setAttribute("title", contract.getTitle());
			contractEl.setAttribute("balance", Utils.formatBigDecimalSumm(balance));

			Element taskEl = XMLUtils.createElement(data, "task");
			taskEl.setAttribute("date", TimeUtils.formatDate(task.getDate()));

			// Newlines in the parameter value become semicolons, so a multi-line value is passed
			// on as a semicolon-separated address list.
			XSLManager.getInstance().transformAndSend("debt_mail.xsl", new DOMSource(doc), null, "text/html", null, false, email.replaceAll("\n", ";"), subject);
		}
		catch (Exception ex)
		{
			// Every failure, from building the XML to sending, reaches the caller as BGException,
			// so executeTask can log it and go on to the next contract.
			throw new BGException(ex);
		}
	}

	@Override
	public List<TaskParameter> taskParameters()
	{
		List<TaskParameter> taskParameters = super.taskParameters();

		// These defaults appear in the setup form: -1 for email.pid, which initTask rejects until
		// a real id is set, and the current subject field value for email.subject.
		taskParameters.add(new TaskParameter().setKey("email.pid").setTitle("email.pid").setDefaultValue("-1"));
		taskParameters.add(new TaskParameter().setKey("email.subject").setTitle("email.subject").setDefaultValue(subject));

		return taskParameters;
	}
}
