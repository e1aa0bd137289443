/*
 * Sends a contract status change to the server with a two-step confirmation. The first request
 * goes with its last flag false. If the answer map's "result" is "confirm", the server's "message"
 * is shown in a yes/no dialog, and the same request is repeated with that flag true only when the
 * user answers yes. The "message" of the final answer, when present, is then shown to the user.
 * One overload takes arrays of contract ids plus separate fields, the other a ContractStatus bean;
 * both use the ContractStatusService port from the given client context.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.Component;
import java.util.Date;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.MapHolder;

public class ClientStatusUtil {

    public static void changeStatusOnServer(Component parentComponent, ClientContext context, int[] cids, int objectId, int statusId,
                                            Date dateFrom, Date dateTo, String comment) {
        TryCall.call(() -> {
            final ContractStatusService contractStatusService = context.getPort(ContractStatusService.class);
            MapHolder<String, String> answer = contractStatusService.changeContractStatus(cids, objectId, statusId,
                    dateFrom, dateTo, comment, false);
            final String result = answer.getMap().get("result");
            if (result != null && result.equals("confirm")) {
                if (JOptionPane.showConfirmDialog(parentComponent, answer.getMap().get("message"),
                        "Смена статуса", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // Declining returns without a second request and without any further message;
                    // on yes the answer is replaced by the resent call's answer, whose message is
                    // shown below.
                    return;
                }
                answer = contractStatusService.changeContractStatus(cids, objectId, statusId, dateFrom, dateTo,
                        comment, true);
            }
            final String message = answer.getMap().get("message");
            if (message != null) {
                ClientUtils.showMessageDialog(message, "Внимание");
            }
        });
    }

    public static void changeStatusOnServer(Component parentComponent, ClientContext context, ContractStatus contractStatus) {
        TryCall.call(() -> {
            final ContractStatusService contractStatusService = context.getPort(ContractStatusService.class);
            // The third flag stays false in both calls; only the last flag changes between the
            // first request and the confirmed resend.
            MapHolder<String, String> answer = contractStatusService.contractStatusChange(contractStatus.getContractId(),
                    contractStatus, false, false);
            final String result = answer.getMap().get("result");
            if (result != null && result.equals("confirm")) {
                if (JOptionPane.showConfirmDialog(parentComponent, answer.getMap().get("message"),
                        "Смена статуса", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                answer = contractStatusService.contractStatusChange(contractStatus.getContractId(), contractStatus, false, true);
            }
            final String message = answer.getMap().get("message");
            if (message != null) {
                ClientUtils.showMessageDialog(message, "Внимание");
            }
        });
    }

}
