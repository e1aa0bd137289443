/*
 * Declares the web-service operations on contract labels and their groups. They read the label
 * tree whole, per contract or per user, read and replace a contract's label ids, edit or remove
 * tree items, run the two syncs, and count contracts that carry a label. Each operation reports
 * failure as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;

@WebService
public interface ContractLabelService
{
    List<ContractLabelItem> getContractLabelTreeItemList( @WebParam(name = "contractId") int contractId, @WebParam(name = "calcCount") boolean calcCount )
        throws BGException;

    List<ContractLabelItem> getContractLabelTreeItemListForUser( @WebParam(name = "userId") int userId )
        throws BGException;

    List<Integer> getContractLabelIds( @WebParam(name = "contractId") int contractId )
        throws BGException;

    void setContractLabelIds( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractLabelsIds") List<Integer> contractLabelsIds )
        throws BGException;

    void setContractLabelTreeItemList( @WebParam(name = "contractId") int contractId, @WebParam(name = "items") List<ContractLabelItem> items )
        throws BGException;

    int updateContractLabelTreeItem( @WebParam(name = "contractLabelItem") ContractLabelItem contractLabelItem )
        throws BGException;

    void updateContractLabelTreeItems( @WebParam(name = "items") List<ContractLabelItem> items )
        throws BGException;

    void removeContractLabelTreeItem( @WebParam(name = "contractLabelItemId") int contractLabelItemId )
        throws BGException;

    ContractLabelItem getContractLabelTree()
        throws BGException;

    void syncLabelAndGroupDirectory()
        throws BGException;

    void syncLabelAndGroupContract( @WebParam(name = "contractId") int contractId )
        throws BGException;

    int getContractCountByLabel( @WebParam(name = "labelId") int labelId )
        throws BGException;
}
