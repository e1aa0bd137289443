/*
 * Web service endpoint of the tariff kernel module that reads and changes tariff plans, tariff
 * groups, tariff variables and their values, the label tree and module subtrees. Requests are
 * served through directory objects obtained from context, DAOs and managers opened on
 * getConnection(), and most of them run inside tryReturn or tryCall. The only shared state is the
 * value DAO created in the @PostConstruct hook, which the value methods and tariffVarDelete rely
 * on, so init must run before them. Each change to a variable or its values publishes a
 * TariffVarModifiedEvent, and deleting a subtree publishes tree events after commit.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffLabelManager;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffVarDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffVarValueDao;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис кернел-модуля тарификации.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService")
public class TariffServiceImpl extends AbstractService implements TariffService {
	
	/**
	 * Created once per service instance in init and reused across calls, unlike the other DAOs,
	 * which are built per call.
	 */
	private TariffVarValueDao tariffVarValueDao;
	
	@PostConstruct
	private void init() {
		tariffVarValueDao = new TariffVarValueDao(getConnection());
	}
	
	@Override
	public SearchResult<TariffPlan> searchTariffPlans(TariffPlanSearchParameters searchParameters, String[] sort, Page page) throws BGException {
		
		// Filled in place by the DAO; the try block closes the DAO before the result reaches the
		// caller.
		SearchResult<TariffPlan> searchResult = new SearchResult<>(page, sort);
		try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
			tariffPlanDao.searchTariffPlans(searchResult, searchParameters);
			return searchResult;
		}
	}

    @Override
    public List<TariffPlan> tariffPlanList(List<Integer> contractLabelIds, Integer personType, String title) throws BGException {
        return tryReturn(() -> {
            // The DAO path is taken when at least one filter is given: non-empty label ids,
            // personType of 0 or more, or a non-empty title. With null ids, null personType and an
            // empty title, every directory plan is returned instead.
            if ((contractLabelIds != null && !contractLabelIds.isEmpty()) || (personType != null && personType >= 0) || !(Utils.isEmptyString(title))) {
                try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
                    // A null personType is passed as -1, the same value as "no filter".
                    return tariffPlanDao.getTariffPlanList(0, contractLabelIds, personType != null ? personType : -1, title);
                }
            } else {
                return context.newDirectory(TariffPlan.class, 0).directoryItems();
            }
        });
    }

	@Override
	public List<IdTitle> tariffPlanTitles() throws BGException {
        return tryReturn(() -> context.getDirectory(TariffPlan.class, 0)
                .directoryItems()
                .stream()
                .map(IdTitle::toIdTitle)
                .toList());
    }

    @Override
    public List<IdTitle> tariffPlanTitlesByIds(List<Integer> tariffIds) throws BGException {
        // tariffIds must be non-null; each plan is checked with List.contains, so the cost grows
        // with plans × ids.
        return tryReturn(() -> context.getDirectory(TariffPlan.class, 0)
                .directoryItems()
                .stream()
                .filter(tariffPlan -> tariffIds.contains(tariffPlan.getId()))
                .map(IdTitle::toIdTitle)
                .toList());
    }

	@Override
	public TariffPlan tariffPlanGet(int id) throws BGException {
		return tryReturn(() -> context.getDirectory(TariffPlan.class, 0).getDirectoryItem(id));
	}

	@Override
	public void tariffPlanDelete(int id) throws BGException {
		tryCall(() -> context.newDirectory(TariffPlan.class, 0).deleteDirectoryItem(id));
	}

	@Override
	public int tariffPlanUpdate(TariffPlan tariffPlan) throws BGException {
        return tryReturn(() -> context.getDirectory(TariffPlan.class, 0).updateDirectoryItem(tariffPlan).getId());
    }

    @Override
    public void tariffPlanMtreeCreate(int moduleId, int treeId, int parentTreeId) throws BGException {
        tryCall(() -> {
            TariffTreeBuilder ttb = new TariffTreeBuilder(getConnection());
            // The subtree is created only if checkMtree reports none for this tree and module;
            // otherwise a BGMessageException stops the call before anything is written.
            if (!ttb.checkMtree(treeId, moduleId)) {
                ttb.createMtree(treeId, moduleId, parentTreeId);
                // The update event is created only after createMtree returns, so a failed creation
                // produces no event.
                ttb.createPersonalTariffTreeUpdateEvent(userId, -1, -1, treeId, context);
            } else {
                throw new BGMessageException("Поддерево для данного модуля уже существует в дереве!");
            }
        });
    }

    @Override
    public void tariffPlanMtreeDelete(int moduleId, int treeId) throws BGException {
        tryCall(() -> {
            String error;
            List<TariffTreeModifiedEvent> events = new ArrayList<>();
            // Tree events are gathered with a separate builder before deleteMtree runs, but they
            // are published only after the deletion succeeds.
            new TariffTreeBuilder(getConnection()).getMtreeModifiedEvents(treeId, userId, events);
            TariffTreeBuilder tariffTreeBuilder = new TariffTreeBuilder(getConnection());
            // deleteMtree reports failure as a non-blank string; it becomes a BGException and the
            // method stops before any event is created or published.
            if (Utils.notBlankString(error = tariffTreeBuilder.deleteMtree(treeId, moduleId))) {
                throw new BGException(error);
            }

            tariffTreeBuilder.createPersonalTariffTreeUpdateEvent(userId, -1, -1, treeId, context);

            for (TariffTreeModifiedEvent event : events) {
                // publishAfterCommit hands each gathered event to context rather than publishing
                // it at once, unlike the variable events below.
                context.publishAfterCommit(event);
            }
        });
    }

    @Override
    public TariffGroup tariffGroupGet(int id) throws BGException {
        return tryReturn(() -> context.getDirectory(TariffGroup.class, 0).getDirectoryItem(id));
    }

    @Override
    public void tariffGroupDelete(int id) throws BGException {
        tryCall(() -> context.getDirectory(TariffGroup.class, 0).deleteDirectoryItem(id));
    }

    @Override
    public int tariffGroupUpdate(TariffGroup tariffGroup) throws BGException {
        return tryReturn(() -> context.newDirectory(TariffGroup.class, 0).updateDirectoryItem(tariffGroup).getId());
    }

    @Override
    public List<TariffGroup> tariffGroupList() throws BGException {
        return tryReturn(() -> context.newDirectory(TariffGroup.class, 0).directoryItems());
    }

    @Override
    public List<IdTitle> tariffGroupTitles() throws BGException {
        return tryReturn(() -> context.newDirectory(TariffGroup.class, 0).directoryItems()
                .stream()
                .map(IdTitle::toIdTitle)
                .toList());
    }

    @Override
    public List<TariffVar> tariffVars(TariffVarType tariffVarType, List<Integer> tariffPlanIds) throws BGException {
        return tryReturn(() -> new TariffVarDao(getConnection()).list(tariffVarType, tariffPlanIds));
    }

    @Override
    public TariffVar tariffVarGet(int tariffVarId) throws BGException {
        return tryReturn(() -> new TariffVarDao(getConnection()).get(tariffVarId));
    }

    @Override
    public int tariffVarUpdate(TariffVar tariffVar) throws BGException {
        return tryReturn(() -> {
            // The event carries the id returned by the DAO rather than the one in the argument.
            int tariffVarId = new TariffVarDao(getConnection()).updateTariffVar(tariffVar);
            EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarId));
            return tariffVarId;
        });
    }

    @Override
    public int tariffVarDelete(int tariffVarId) throws BGException {
        return tryReturn(() -> {
            // Values are removed through the shared DAO before the variable itself; the DAO's
            // delete result is returned unchanged.
            tariffVarValueDao.deleteTariffVarValues(tariffVarId);
            int result = new TariffVarDao(getConnection()).delete(tariffVarId);
            EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarId));
            return result;
        });
    }

    @Override
    public List<IdTitle> tariffVarListItems(int moduleId, String varTypeCode) throws BGException {
        return tryReturn(() -> {
            List<IdTitle> result = new ArrayList<>();
            // Only the "inet_option" type has list items; any other code returns an empty list.
            if ("inet_option".equals(varTypeCode)) {
                // Asks the component with this module id for its option items; each value of the
                // result map is appended as a list, so every responder must return a List of
                // IdTitle.
                Map<String, Object> resultMap = EventProcessor.getInstance().doCrossComponentQuery(null, moduleId, "tariffVarListOptionItems", moduleId);
                if (!resultMap.isEmpty()) {
                    resultMap.values().forEach(value -> result.addAll((List) value));
                }
            }
            return result;
        });
    }

    @Override
    public SearchResult<TariffVarValue> tariffVarValues(int tariffVarId, Page page) throws BGException {
        return tryReturn(() -> {
            SearchResult<TariffVarValue> searchResult = new SearchResult<>(page);
            tariffVarValueDao.searchTariffVarValue(searchResult, tariffVarId);
            return searchResult;
        });
    }

    @Override
    public void tariffVarValueSet(TariffVarValue tariffVarValue) throws BGException {
        tryCall(() -> {
            // The event uses the variable id taken from the value, so listeners reload the whole
            // variable.
            tariffVarValueDao.update(tariffVarValue);
            EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));
        });
    }

    @Override
    public int tariffVarValueDelete(TariffVarValue tariffVarValue) throws BGException {
        return tryReturn(() -> {
            int result = tariffVarValueDao.deleteTariffVarValue(tariffVarValue);
            EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));
            return result;
        });
    }

    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList(int tariffPlanId) throws BGException {
        // Runs outside tryReturn, like the other label methods, so manager exceptions reach the
        // caller directly.
        TariffLabelManager tariffLabelManager = new TariffLabelManager(getConnection());
        List<TariffLabelItem> tariffLabelItems = tariffLabelManager.getTariffLabelItemList();
        // For plan ids of 0 or below, the selected flags stay as the manager loaded them.
        if (tariffPlanId > 0) {
            Set<Integer> tariffLabelSet = tariffLabelManager.getTariffLabelIds(tariffPlanId);
            for (TariffLabelItem tariffLabelItem : tariffLabelItems) {
                tariffLabelItem.setSelected(tariffLabelSet.contains(tariffLabelItem.getId()));
            }
        }
        return tariffLabelItems;
    }

    @Override
    public void setTariffLabelTreeItemList(int tariffPlanId, List<TariffLabelItem> items) throws BGException {
        // A set collapses duplicate ids, and null items leave it empty before it is handed to the
        // manager.
        Set<Integer> labelIds = new HashSet<>();
        if (items != null) {
            for (TariffLabelItem tariffLabelItem : items) {
                labelIds.add(tariffLabelItem.getId());
            }
        }
        tryCall(() -> new TariffLabelManager(getConnection()).setTariffLabelIds(tariffPlanId, labelIds));
    }

    @Override
    public Set<Integer> getTariffLabelIds(int tariffPlanId) throws BGException {
        return new TariffLabelManager(getConnection()).getTariffLabelIds(tariffPlanId);
    }

    @Override
    public int updateTariffLabelTreeItem(TariffLabelItem tariffLabelItem) throws BGException {
        new TariffLabelManager(getConnection()).updateTariffLabelTreeItem(tariffLabelItem);
        // The manager is called even for a null item; the caller then gets -1 instead of an id.
        return tariffLabelItem != null ? tariffLabelItem.getId() : -1;
    }

    @Override
    public void removeTariffLabelTreeItem(int tariffLabelItemId) throws BGException {
        new TariffLabelManager(getConnection()).removeTariffLabelItem(tariffLabelItemId);
    }

    @Override
    public List<TariffPlan> getTariffListByLabelId(int labelId) throws BGException {
        Set<Integer> tariffIds = new TariffLabelManager(getConnection()).getTariffIdsByLabelId(labelId);
        if (tariffIds.isEmpty()) {
            // Immutable empty list when no plan carries the label.
            return Collections.emptyList();
        } else {
            List<TariffPlan> tariffs = new ArrayList<>();
            // Plans are loaded one by one through the TariffService from context, in the iteration
            // order of the id set.
            TariffService tariffService = context.getService(TariffService.class, 0);
            for (Integer id : tariffIds) {
                tariffs.add(tariffService.tariffPlanGet(id));
            }
            return tariffs;
        }
    }

    @Override
    public List<IdTitle> tariffModulesList() throws BGException {
		// The DAO is closed by the try block once the module list has been read.
		try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
			return tariffPlanDao.getModuleList();
		}
	}
}
