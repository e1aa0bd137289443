/*
 * Declares the JAX-WS remote operations for tariff plans, tariff groups, tariff variables and
 * their values, the label tree items linked to a plan, and the list of tariff modules. Each
 * operation is declared to throw BGException. Read calls return beans, IdTitle pairs or a paged
 * SearchResult, while update, delete and set calls take either a whole bean or an id.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface TariffService
{
    /**
     * Paged search. The filter bean, the sort keys given as a String array, and a Page go in
     * together, and a SearchResult comes back instead of a plain list.
     */
    SearchResult<TariffPlan> searchTariffPlans( @WebParam(name = "searchParameters") TariffPlanSearchParameters searchParameters,
                                                @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * personType is a boxed Integer, so callers can pass null, which an int parameter would not
     * allow.
     */
    List<TariffPlan> tariffPlanList( @WebParam(name = "contractLabelIds") List<Integer> contractLabelIds,
                                     @WebParam(name = "personType") Integer personType, @WebParam(name = "title") String title )
        throws BGException;

    /**
     * The titles variant returns only id and title pairs. The ByIds variant below limits them to
     * the given plan ids.
     */
    List<IdTitle> tariffPlanTitles()
        throws BGException;

    List<IdTitle> tariffPlanTitlesByIds( @WebParam(name = "tariffIds") List<Integer> tariffIds )
        throws BGException;

    TariffPlan tariffPlanGet( @WebParam(name = "id") int id )
        throws BGException;

    void tariffPlanDelete( @WebParam(name = "id") int id )
        throws BGException;

    int tariffPlanUpdate( @WebParam(name = "tariffPlan") TariffPlan tariffPlan )
        throws BGException;

    /**
     * The Mtree pair is keyed by module id and tree id. Creation also takes the id of the parent
     * tree.
     */
    void tariffPlanMtreeCreate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "treeId") int treeId,
                                @WebParam(name = "parentTreeId") int parentTreeId )
        throws BGException;

    void tariffPlanMtreeDelete( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "treeId") int treeId )
        throws BGException;

    TariffGroup tariffGroupGet( @WebParam(name = "id") int id )
        throws BGException;

    void tariffGroupDelete( @WebParam(name = "id") int id )
        throws BGException;

    int tariffGroupUpdate( @WebParam(name = "tariffGroup") TariffGroup tariffGroup )
        throws BGException;

    List<TariffGroup> tariffGroupList()
        throws BGException;

    List<IdTitle> tariffGroupTitles()
        throws BGException;

    /**
     * Tariff variables filtered by a TariffVarType enum and a list of plan ids. tariffVarListItems
     * below takes its variable type as a String code instead.
     */
    List<TariffVar> tariffVars( @WebParam(name = "tariffVarType") TariffVarType tariffVarType,
                                @WebParam(name = "tariffPlanIds") List<Integer> tariffPlanIds )
        throws BGException;

    TariffVar tariffVarGet( @WebParam(name = "tariffVarId") int tariffVarId )
        throws BGException;

    int tariffVarUpdate( @WebParam(name = "tariffVar") TariffVar tariffVar )
        throws BGException;

    int tariffVarDelete( @WebParam(name = "tariffVarId") int tariffVarId )
        throws BGException;

    List<IdTitle> tariffVarListItems( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "varTypeCode") String varTypeCode )
        throws BGException;

    /**
     * Values of a single variable come back paged, like the plan search.
     */
    SearchResult<TariffVarValue> tariffVarValues( @WebParam(name = "tariffVarId") int tariffVarId, @WebParam(name = "page") Page page )
        throws BGException;

    void tariffVarValueSet( @WebParam(name = "tariffVarValue") TariffVarValue tariffVarValue )
        throws BGException;

    /**
     * Delete is given the whole value bean rather than an id, the same way tariffVarValueSet
     * receives it.
     */
    int tariffVarValueDelete( @WebParam(name = "tariffVarValue") TariffVarValue tariffVarValue )
        throws BGException;

    /**
     * The label tree items of one plan. They can be read and replaced as a whole list for that
     * plan, or updated and removed one at a time through the calls below.
     */
    List<TariffLabelItem> getTariffLabelTreeItemList( @WebParam(name = "tariffPlanId") int tariffPlanId )
        throws BGException;

    void setTariffLabelTreeItemList( @WebParam(name = "tariffPlanId") int tariffPlanId, @WebParam(name = "items") List<TariffLabelItem> items )
        throws BGException;

    /**
     * Returns a Set, so each label id appears at most once for the plan.
     */
    Set<Integer> getTariffLabelIds( @WebParam(name = "tariffPlanId") int tariffPlanId )
        throws BGException;

    int updateTariffLabelTreeItem( @WebParam(name = "tariffLabelItem") TariffLabelItem tariffLabelItem )
        throws BGException;

    void removeTariffLabelTreeItem( @WebParam(name = "tariffLabelItemId") int tariffLabelItemId )
        throws BGException;

    List<TariffPlan> getTariffListByLabelId( @WebParam(name = "labelId") int labelId )
        throws BGException;

    List<IdTitle> tariffModulesList()
        throws BGException;
}
