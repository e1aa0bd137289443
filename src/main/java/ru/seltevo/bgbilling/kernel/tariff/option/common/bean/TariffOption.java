/*
 * Holds one tariff option's settings as a JAXB-mapped bean built on IdTitle: the id and title come
 * from the parent, and this class adds the tariffs the option applies to, contract-label access
 * and hiding rules, dependency and incompatibility sets, a validity period, activation modes and
 * free-text config. The getters carry the XML mapping annotations. Each setter returns this, so an
 * option can be filled in one chained expression. Setters keep the reference they are given and
 * getters hand back that same object, so callers share, rather than copy, every collection and
 * Date.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

/**
 * XmlSeeAlso registers IdTitle with the same JAXB binding context as this subclass, so marshalling
 * and unmarshalling know about the parent type.
 */
@XmlSeeAlso(IdTitle.class)
public class TariffOption extends IdTitle implements Tied {
    /**
     * Какие тарифы поддерживаются
     */
    private Set<Integer> tariffIdSet = new HashSet<>( );
    /**
     * Какие contract_labels разрешены для доступа
     */
    private Set<Integer> contractLabels;
    /**
     * На наличие каких опций в контракте проверяется подключение
     */
    private Set<Integer> depends;
    /**
     * С какими опциями нельзя одновременное подключение
     */
    private Set<Integer> incompatible;
    /**
     * Дата начала действия
     */
    private Date dateFrom;
    /**
     * Дата окончания действия
     */
    private Date dateTo;
    /**
     * Список возможностей подключений опции
     */
    private List<TariffOptionActivateMode> activateModeList = new ArrayList<>( );
    /**
     * Включена
     */
    private boolean enable;
    /**
     * Скрывать в web лк
     */
    private boolean hideForWeb;
    /**
     * Краткий комментарий
     */
    private String comment;
    /**
     * Описание для клиента
     */
    private String description;
    /**
     * Конфигурация опции
     */
    private String config;
    /**
     * Метки договора, по которым опция скрывается
     */
    private Set<Integer> hideForContractLabels;
    /**
     * Режим скрытия опции по меткам договора из hideForContractLabels
     */
    private int hideForContractGroupsMode;

    /**
     * Группа
     */
    private String groupId = null;
    /**
     * Не используется
     */
    private boolean noUsed = true;

    /**
     * Written as a modeList element that wraps one item element per activation mode. A new option
     * starts with an empty list, but setActivateModeList can replace it with null, and then no
     * wrapper is written.
     */
    @XmlElementWrapper(name = "modeList")
    @XmlElements({ @XmlElement(name = "item") })
    public List<TariffOptionActivateMode> getActivateModeList() {
        return activateModeList;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Null until it is set, unlike tariffIdSet, which starts empty, so code reading it must allow
     * for null.
     */
    @XmlAttribute
    public Set<Integer> getContractLabels() {
        return contractLabels;
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    @XmlList
    @XmlElement
    public Set<Integer> getDepends() {
        return depends;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Plain int that defaults to 0; this class stores any value without checking it against
     * hideForContractLabels.
     */
    @XmlAttribute
    public int getHideForContractGroupsMode() {
        return hideForContractGroupsMode;
    }

    @XmlAttribute
    public Set<Integer> getHideForContractLabels() {
        return hideForContractLabels;
    }

    @XmlList
    @XmlElement
    public Set<Integer> getIncompatible() {
        return incompatible;
    }

    /**
     * Unlike depends and incompatible, this starts as an empty HashSet, so it is null only if
     * setTariffIdSet(null) is called.
     */
    @XmlList
    @XmlElement
    public Set<Integer> getTariffIdSet() {
        return tariffIdSet;
    }

    @XmlAttribute
    public boolean isEnable() {
        return enable;
    }

    @XmlAttribute
    public boolean isHideForWeb() {
        return hideForWeb;
    }

    /**
     * Defaults to true for a newly created option and has no XML annotation, unlike enable and
     * hideForWeb.
     */
    public boolean isNoUsed() {
        return noUsed;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show through
     * getActivateModeList.
     */
    public TariffOption setActivateModeList(List<TariffOptionActivateMode> activateModeList) {
        this.activateModeList = activateModeList;
        return this;
    }

    public TariffOption setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public TariffOption setConfig(String config) {
        this.config = config;
        return this;
    }

    public TariffOption setContractLabels(Set<Integer> contractLabels) {
        this.contractLabels = contractLabels;
        return this;
    }

    public TariffOption setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public TariffOption setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public TariffOption setDepends(Set<Integer> depends) {
        this.depends = depends;
        return this;
    }

    public TariffOption setDescription(String description) {
        this.description = description;
        return this;
    }

    public TariffOption setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public TariffOption setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public TariffOption setHideForContractGroupsMode(int hideForContractGroupsMode) {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
        return this;
    }

    public TariffOption setHideForContractLabels(Set<Integer> hideForContractLabels) {
        this.hideForContractLabels = hideForContractLabels;
        return this;
    }

    public TariffOption setHideForWeb(boolean hideForWeb) {
        this.hideForWeb = hideForWeb;
        return this;
    }

    /**
     * Overridden only to narrow the return type to TariffOption, so id and title can be set inside
     * the same chain as the other setters.
     */
    @Override
    public TariffOption setId(int id) {
        super.setId(id);
        return this;
    }

    public TariffOption setIncompatible(Set<Integer> incompatible) {
        this.incompatible = incompatible;
        return this;
    }

    public TariffOption setTariffIdSet(Set<Integer> tariffIdSet) {
        this.tariffIdSet = tariffIdSet;
        return this;
    }

    @Override
    public TariffOption setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public TariffOption setNoUsed(boolean noUsed) {
        this.noUsed = noUsed;
        return this;
    }
}
