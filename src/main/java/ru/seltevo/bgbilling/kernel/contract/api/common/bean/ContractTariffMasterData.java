/*
 * Bundles what an editor for a contract tariff works with: the ContractTariff itself, id and title
 * lists for tariffs and tariff groups, and five flags for comment, group, period start, period end
 * and position. The setters store their arguments unchanged and return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.List;
import ru.seltevo.common.model.IdTitle;

public class ContractTariffMasterData
{
    /**
     * Held by reference, so setters called through getContractTariff act on the same object the
     * caller passed in; ContractTariff.from gives a separate copy when one is needed.
     */
    private ContractTariff contractTariff;
    private List<IdTitle> tariffs;
    private List<IdTitle> tariffGroups;
    /**
     * Each edit flag is false on a new instance, so any flag never set reports false from its
     * is-method.
     */
    private boolean editComment;
    private boolean editGroup;
    private boolean editPeriodFrom;
    private boolean editPeriodTo;
    private boolean editPosition;

    public ContractTariffMasterData()
    {
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public ContractTariffMasterData setContractTariff( ContractTariff contractTariff )
    {
        this.contractTariff = contractTariff;
        return this;
    }

    public List<IdTitle> getTariffs()
    {
        return tariffs;
    }

    public ContractTariffMasterData setTariffs( List<IdTitle> tariffs )
    {
        this.tariffs = tariffs;
        return this;
    }

    public List<IdTitle> getTariffGroups()
    {
        return tariffGroups;
    }

    public ContractTariffMasterData setTariffGroups( List<IdTitle> tariffGroups )
    {
        this.tariffGroups = tariffGroups;
        return this;
    }

    public boolean isEditComment()
    {
        return editComment;
    }

    public ContractTariffMasterData setEditComment( boolean editComment )
    {
        this.editComment = editComment;
        return this;
    }

    public boolean isEditGroup()
    {
        return editGroup;
    }

    public ContractTariffMasterData setEditGroup( boolean editGroup )
    {
        this.editGroup = editGroup;
        return this;
    }

    public boolean isEditPeriodFrom()
    {
        return editPeriodFrom;
    }

    public ContractTariffMasterData setEditPeriodFrom( boolean editPeriodFrom )
    {
        this.editPeriodFrom = editPeriodFrom;
        return this;
    }

    public boolean isEditPeriodTo()
    {
        return editPeriodTo;
    }

    public ContractTariffMasterData setEditPeriodTo( boolean editPeriodTo )
    {
        this.editPeriodTo = editPeriodTo;
        return this;
    }

    public boolean isEditPosition()
    {
        return editPosition;
    }

    public ContractTariffMasterData setEditPosition( boolean editPosition )
    {
        this.editPosition = editPosition;
        return this;
    }

}
