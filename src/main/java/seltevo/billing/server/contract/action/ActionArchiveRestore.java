/*
 * Restores a contract from an archive file in the given folder through ContractRemover. Nothing
 * happens if either parameter is missing, and any non-blank message returned by the restore is
 * thrown as a BGException after the remover is closed.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionArchiveRestore
		extends ActionBase {

	@Override
	public void doAction() throws Exception {
		String file = getParameter("file");
		String folder = getParameter("folder");
		if (file != null && folder != null) {
			try (ContractRemover contractRemover = new ContractRemover(con, folder)) {
				String err = contractRemover.restoreContract(file);
				if (Utils.notBlankString(err)) {
					throw new BGException(err);
				}
			}
		}
	}
}
