/*
 * Web service for single contracts and batches of them: read, create from a pattern, delete, face,
 * balance mode and domain, title and comment with comment patterns, modules, parameter values,
 * password log and mail, search, and the opened-contracts history. Two methods return JSONObject,
 * marshalled through XmlAdapters.JSONObjectAdapter. The generic contractParameterGet lets the
 * caller pick the EntityAttr subtype it expects. That choice is unchecked, so it fails with
 * ClassCastException at the call site when the stored attribute has another type. In
 * contractTariff-free calls such as contractParameterMapByType, the attribute type is passed as a
 * plain int.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Договоры: создание, удаление, основные свойства, параметры, модули, поиск.
 */
@WebService
public interface ContractService
{
    /**
     * Returns the same Contract bean type that ContractDao fills from a contract table row.
     */
    Contract contractGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Создаёт договор по шаблону, возвращает его код.
     */
    int contractCreate( @WebParam(name = "data") ContractCreateData data )
        throws BGException;

    /**
     * Удаляет договор; save - сохранить его данные в архив в папке folder.
     */
    void contractDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "save") boolean save,
                         @WebParam(name = "folder") String folder )
        throws BGException;

    /**
     * Face and balance mode travel as the ContractFace and ContractMode enums, while ContractDao
     * reads the matching fc and mode columns as plain ints.
     */
    void contractFaceUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "face") ContractFace face )
        throws BGException;

    /**
     * Takes the new mode for one contract; there is no batch form for mode as there is for domain.
     */
    void contractModeUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "mode") ContractMode mode )
        throws BGException;

    /**
     * Single-contract form; the domain id is a plain int with no enum or bean around it.
     */
    void contractDomainUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "domainId") int domainId )
        throws BGException;

    /**
     * Batch form: a List of contract ids together with one domain id.
     */
    void contractsDomainUpdate( @WebParam(name = "contractIds") List<Integer> contractIds, @WebParam(name = "domainId") int domainId )
        throws BGException;

    /**
     * JSON {title, comment}.
     */
    @XmlJavaTypeAdapter(XmlAdapters.JSONObjectAdapter.class)
    JSONObject contractTitleAndCommentGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Меняет номер и комментарий договора; commentPatternId &gt; 0 - комментарий формируется по шаблону.
     */
    void contractTitleAndCommentUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "title") String title,
                                        @WebParam(name = "comment") String comment, @WebParam(name = "commentPatternId") int commentPatternId )
        throws BGException;

    /**
     * JSON {contractPatternId, patterns: [{id, title}]}; шаблон 0 - комментарий вручную.
     */
    @XmlJavaTypeAdapter(XmlAdapters.JSONObjectAdapter.class)
    JSONObject contractCommentPatternList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * The patternId comes from the patterns entries returned by contractCommentPatternList. The
     * result is a plain String rather than JSON.
     */
    String contractCommentPatternValue( @WebParam(name = "contractId") int contractId, @WebParam(name = "patternId") int patternId )
        throws BGException;

    /**
     * Same signature as ContractCardService.contractCardList, so both services expose a contract's
     * card list.
     */
    List<ContractCard> contractCardList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Module add and delete take lists of module ids, so several modules change in one call.
     */
    void contractModuleAdd( @WebParam(name = "contractId") int contractId, @WebParam(name = "moduleIds") List<Integer> moduleIds )
        throws BGException;

    void contractModuleDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "moduleIds") List<Integer> moduleIds )
        throws BGException;

    <A extends EntityAttr> A contractParameterGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "parameterId") int parameterId )
        throws BGException;

    /**
     * Значения параметров договора заданного типа атрибута: код параметра - значение (null, если не задано).
     */
    MapHolder<Integer, EntityAttr> contractParameterMapByType( @WebParam(name = "contractId") int contractId,
                                                               @WebParam(name = "entityAttrType") int entityAttrType )
        throws BGException;

    /**
     * Generic update for any EntityAttr. Addresses and phones have their own operations, which
     * declare EntityAttrAddress and EntityAttrPhone as the parameter type.
     */
    void contractParameterUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttr attr )
        throws BGException;

    void contractParameterAddressUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrAddress attr )
        throws BGException;

    void contractParameterPhoneUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrPhone attr )
        throws BGException;

    /**
     * Sort arrives as a String array and paging as a Page; the items come back wrapped in a
     * SearchResult.
     */
    SearchResult<ContractPasswordLogItem> contractPasswordLogs( @WebParam(name = "contractId") int contractId, @WebParam(name = "sort") String[] sort,
                                                                @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * Отправляет номер договора и пароль личного кабинета на адреса (через запятую).
     */
    void sendWebPasswordOfContractToEmail( @WebParam(name = "emails") String emails, @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * All criteria travel in one ContractSearchParam bean. Rows come back as ContractSearchDto,
     * not as full Contract beans.
     */
    SearchResult<ContractSearchDto> searchContractList( @WebParam(name = "param") ContractSearchParam param )
        throws BGException;

    /**
     * Отмечает открытие договора пользователем в истории открытых договоров.
     */
    void updateContractHistoryRecord( @WebParam(name = "contractId") int contractId )
        throws BGException;
}
