/*
 * Serves the contract label tree as a web service. It reads label items and marks which ones a
 * given contract carries. It narrows the tree to the labels allowed by a user's role permission
 * kits. It also stores a contract's label ids and publishes a ContractModifiedEvent after commit.
 * Tree edits, removal, counts and syncing are delegated to the same DAO, and most methods run
 * their DAO work inside tryReturn or tryCall.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import jakarta.jws.WebService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl extends AbstractService implements ContractLabelService {

    /**
     * Assigned inside getContractLabelDao from getConnection(); every DAO call in this class goes
     * through that getter.
     */
    private ContractLabelDao contractLabelDao;

    public List<ContractLabelItem> getContractLabelTreeItemList(int contractId, boolean calcCount) throws BGException {
        return tryReturn(() -> {
            List<ContractLabelItem> contractLabelItems = getContractLabelDao().getContractLabelItemList(calcCount);
            // A contractId of zero or below skips marking, so items keep whatever selected state
            // the DAO returned.
            if(contractId > 0) {
                List<Integer> contractLabelSet = getContractLabelDao().getContractLabelIds(contractId);
                for(ContractLabelItem contractLabelItem : contractLabelItems) {
                    contractLabelItem.setSelected(contractLabelSet.contains(contractLabelItem.getId()));
                }
            }
            // Sorts by ContractLabelItem's own natural ordering, after selection is set.
            Collections.sort(contractLabelItems);
            return contractLabelItems;
        });
    }

    public List<ContractLabelItem> getContractLabelTreeItemListForUser(int userId) throws BGException {
        List<ContractLabelItem> contractLabelItems = getContractLabelDao().getContractLabelItemList(false);
        // A user with no role gets the full, unfiltered list.
        Role role = PermissionOfRoles.getRoleByUserId(userId).orElse(null);
        if(role == null)
            return contractLabelItems;

        // Union of the contract labels from every permission kit of the role; kits with a null
        // label list add nothing.
        Set<Integer> labelsOfContract = new HashSet<>();
        role.getPermissionKits().forEach(kit -> {
            if (kit.getContractLabels() != null) {
                labelsOfContract.addAll(kit.getContractLabels());
            }
        });

        // An empty union means the role places no label restriction, so nothing is removed.
        if (Utils.isEmptyCollection(labelsOfContract))
            return contractLabelItems;

        // Drops LABEL_ITEM and GROUP_ITEM entries that have a parentId of zero or more and are not
        // in the allowed set. For example, with allowed {5}, a LABEL_ITEM with id 7 and parent 2
        // is removed, while id 5 or an item with parentId -1 stays.
        contractLabelItems.removeIf(l -> {
            if (!labelsOfContract.contains(l.getId()) && l.getParentId() >= 0 &&
                    (l.getContractLabelType().equals(ContractLabelType.LABEL_ITEM) || l.getContractLabelType().equals(ContractLabelType.GROUP_ITEM))
            )
                return true;
            else { return false;} });

        // Runs after the first pass, so LABEL categories left with no direct child are also
        // removed; the item with id 100 is always kept.
        contractLabelItems.removeIf(labelItem -> {
            if (!(labelItem.getId() == 100) && labelItem.getContractLabelType().equals(ContractLabelType.LABEL) && checkEmptyCategory(labelItem, contractLabelItems)) {
                return true;
            }
            else { return false;}
        });

        return contractLabelItems;
    }

    /**
     * True when no item in the list has this category's id as its parentId; only direct children
     * are checked.
     */
    private boolean checkEmptyCategory(ContractLabelItem category,  List<ContractLabelItem> contractLabels) {
        return contractLabels.stream().filter(l -> l.getParentId() == category.getId()).findAny().isEmpty();
    }

    public List<Integer> getContractLabelIds(int contractId) throws BGException {
        return tryReturn(() -> getContractLabelDao().getContractLabelIds(contractId));
    }

    public void setContractLabelIds(int contractId, List<Integer> contractLabelsIds) throws BGException {
        tryCall(() -> {
            getContractLabelDao().setContractLabelIds(contractId, contractLabelsIds);
            // The event carries the inherited userId and is published only after the transaction
            // commits.
            EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
        });
    }

    public void setContractLabelTreeItemList(int contractId, List<ContractLabelItem> items) throws BGException {
        // A null list does nothing: labels are not changed and no event is sent.
        if(items != null) {
            tryCall(() -> {
                // Only the ids of the given items are stored, taken through Utils.toIdList.
                getContractLabelDao().setContractLabelIds(contractId, Utils.toIdList(items));
                EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
            });
        }
    }

    @Override
    public int updateContractLabelTreeItem(ContractLabelItem contractLabelItem) throws BGException {
        // A null item fails here, before any DAO work.
        Objects.requireNonNull(contractLabelItem);
        return tryReturn(() -> {
            getContractLabelDao().updateContractLabelTreeItem(contractLabelItem);
            // Returns the id held by the item after the DAO update.
            return contractLabelItem.getId();
        });
    }

    @Override
    public void updateContractLabelTreeItems(List<ContractLabelItem> items) throws BGException {
        // A null or empty list performs no updates.
        tryCall(() -> { if(Utils.notEmptyCollection(items))
            for (ContractLabelItem item : items) {
                getContractLabelDao().updateContractLabelTreeItem(item);
            }
        });
    }

    public void removeContractLabelTreeItem(int contractLabelItemId) throws BGException {
        tryCall(() -> getContractLabelDao().removeContractLabelItem(contractLabelItemId));
    }

    @Override
    public ContractLabelItem getContractLabelTree() throws BGException {
        return tryReturn(() -> getContractLabelDao().getTree());
    }

    public void syncLabelAndGroupDirectory() throws BGException {
        tryCall(() -> getContractLabelDao().syncLabelAndGroupDirectory());
    }

    public void syncLabelAndGroupContract(int contractId) throws BGException {
        getContractLabelDao().syncLabelAndGroupContract(contractId);
    }

    public int getContractCountByLabel(int labelId) throws BGException {
        return tryReturn(() -> getContractLabelDao().getContractCountByLabel(labelId));
    }

    private ContractLabelDao getContractLabelDao() {
        return Optional.ofNullable(contractLabelDao)
                .orElse(contractLabelDao = new ContractLabelDao(getConnection()));
    }

}
