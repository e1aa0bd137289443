package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;

/**
 * Периоды статусов договора, по возрастанию даты начала.
 */
@SuppressWarnings("serial")
public class ContractStatusList
    extends ArrayList<ContractStatus>
{
}
