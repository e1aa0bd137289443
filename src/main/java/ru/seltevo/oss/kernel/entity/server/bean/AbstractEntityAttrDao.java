/*
 * Base DAO for entities whose typed attribute values live in one table per attribute type, and
 * which can be searched by those values. Each read, update, delete and check first finds the spec
 * attribute in a lazily created directory. It then dispatches on that attribute's type to one of
 * twelve per-type DAOs, each built on first use through the EntityAttrDaoSupport given to the
 * constructor. Searches run through list, listImpl, filterInit, filterJoin and filterToPS, which
 * must see the attribute filters in the same sorted order so that SQL placeholders and bound
 * values line up. A nested listener turns address directory changes into address-attribute updates
 * run on a shared background executor.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Абстрактный (общий) Dao для работы с сущностью и ее полями.
 */
public abstract class AbstractEntityAttrDao<E extends Entity> extends AbstractIdDao<E> {

    /**
     * Shared support instances that subclasses hand to the constructor. The first is a plain
     * EntityAttrDaoSupport and the other two are its ContractDaoSupport and
     * ContractObjectDaoSupport subtypes. Being static, one object of each serves every DAO
     * instance.
     */
    protected static final EntityAttrDaoSupport ENTITY_SUPPORT = new EntityAttrDaoSupport();

    protected static final EntityAttrDaoSupport CONTRACT_SUPPORT = new ContractDaoSupport();

    protected static final EntityAttrDaoSupport CONTRACT_OBJECT_SUPPORT = new ContractObjectDaoSupport();

    /**
     * Supplies the column names used in generated SQL (idName, beanIdName, typeName,
     * defaultValueName) and builds every per-type DAO. It is null after the four-argument
     * constructor, so on such an instance any method that needs a per-type DAO or one of these
     * names fails with a NullPointerException.
     */
    final EntityAttrDaoSupport support;

    /**
     * The per-type DAOs stay null until their getter at the end of the class first needs them.
     * Code in this class reaches them only through those getters, never through the fields
     * directly.
     */
    private EntityAttrTextDao textDao;

    private EntityAttrIntDao intDao;

    private EntityAttrListDao listDao;

    private EntityAttrDateDao dateDao;

    private EntityAttrHouseDao houseDao;

    private EntityAttrAddressDao addressDao;

    private EntityAttrMultiListDao multiListDao;

    private EntityAttrEmailDao emailDao;

    private EntityAttrContractDao contractDao;

    private EntityAttrBooleanDao booleanDao;

    private EntityAttrPhoneDao phoneDao;

    private EntityAttrServicingPersonDao servicingPersonDao;

    /**
     * Multi-table delete statement built by the first deleteEntityAttributes call and reused for
     * the rest of this DAO's life, with only the entity id rebound each time.
     */
    private PreparedStatement deleteAttributesPS = null;

    /**
     * Id пользователя.
     */
    protected final int userId;

    /**
     * Суффикс для таблиц аттрибутов.
     */
    protected final String entityTableSuffix;

    /*
     * Кешируемые справочники сущностей и их аттрибутов.
     */
    protected Directory<? extends EntitySpec> entitySpecDirectory;

    /**
     * Both directories are created on first access by their getters and then kept for this DAO
     * instance, so repeated lookups through one DAO reuse the same directory object.
     */
    protected Directory<? extends AbstractSpecAttr> entitySpecAttrDirectory;

    /**
     *
     * @param con - соединение с БД
     * @param tableName - имя таблицы (бина, не аттрибута)
     * @param entityTableSuffix - суффикс для таблиц аттрибутов. Если = null, то суффикс пустой,
     * иначе к нему добавляется "_" спереди и "_moduleId" сзади при moduleId > 0.
     */
    public AbstractEntityAttrDao(final Connection con, final String tableName, final String entityTableSuffix, final EntityAttrDaoSupport support, final int moduleId, final int userId) {
        super(con, tableName, moduleId);
        this.userId = userId;
        this.support = support;
        // Suffix example: entityTableSuffix "obj" with moduleId 5 gives "_obj_5", with moduleId 0
        // gives "_obj", and a null suffix gives an empty string.
        this.entityTableSuffix = entityTableSuffix != null
                ? "_" + entityTableSuffix + (moduleId > 0 ? "_" + moduleId : "")
                : "";
    }

    /**
     * Конструктор без поддержки таблиц аттрибутов (support и entityTableSuffix равны null).
     *
     * @param con
     * @param tableName
     * @param moduleId
     * @param userId
     */
    public AbstractEntityAttrDao(final Connection con, final String tableName, final int moduleId, final int userId) {
        super(con, tableName, moduleId);
        this.userId = userId;
        // This constructor leaves entityTableSuffix null rather than empty, so
        // getEntityTableSuffix returns null here, while the other constructor never stores null.
        this.support = null;
        this.entityTableSuffix = null;
    }

    public String getEntityTableSuffix() {
        return entityTableSuffix;
    }

    //*********************************** DIRECTORIES **************************************************************//
    public Directory<? extends Id> getEntitySpecDirectory() throws BGException {
        // Created once per DAO from the EntitySpec directory over this DAO's connection; later
        // calls return the cached object.
        if (entitySpecDirectory == null) {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpec.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    protected Directory<? extends Id> getEntitySpecAttrDirectory() throws BGException {
        // Same lazy pattern for spec attributes. Every lookup of a spec attribute by id in this
        // class goes through this directory.
        if (entitySpecAttrDirectory == null) {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpecAttr.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }

    //*********************************** READ METHODS **************************************************************//
    /**
     * Получение значения аттрибута по entity_id и specAttrId по типу спецификации
     *
     * @param entityId
     * @param spec
     * @return
     * @throws BGException
     */
    protected EntityAttr getAttribute(final int entityId, final AbstractSpecAttr spec) throws BGException {
        // optEntitySpecAttrType returns an Optional and get() is called on it unchecked, so a type
        // code with no enum constant ends in NoSuchElementException instead of reaching default.
        // The default branch only catches enum constants not listed here. Each listed type reads
        // through its own DAO, keyed by entity id and spec attribute id. SEPARATOR yields null
        // because it holds no value.
        switch (EntitySpecAttrType.optEntitySpecAttrType(spec.getType()).get()) {
            case TEXT:
                return getTextDao().get(entityId, spec.getId());
            case INT:
                return getIntDao().get(entityId, spec.getId());
            case BOOLEAN:
                return getBooleanDao().get(entityId, spec.getId());
            case LIST:
                return getListDao().get(entityId, spec.getId());
            case DATE:
                return getDateDao().get(entityId, spec.getId());
            case HOUSE:
                return getHouseDao().get(entityId, spec.getId());
            case ADDRESS:
                return getAddressDao().get(entityId, spec.getId());
            case EMAIL:
                return getEmailDao().get(entityId, spec.getId());
            case CONTRACT:
                return getContractDao().get(entityId, spec.getId());
            case PHONE:
                return getPhoneDao().get(entityId, spec.getId());
            case MULTILIST:
                return getMultiListDao().get(entityId, spec.getId());
            case SERVICING_PERSON:
                return getServicingPersonDao().get(entityId, spec.getId());
            case SEPARATOR:
                return null;
            default:
                getLogger().error("Unknown specAttrType={}", spec.getType());
                return null;
        }
    }

    /**
     * Метод для получения аттрибутов сущности по ее спецификации.
     *
     * @param entitySpecId - Id спецификации
     * @param entityId - Id объекта бина в рамках спецификации
     * @param fullMap - все аттрибуты на основе спецификации
     * @return Map<AttrId, Attr> проинициированная коллекция возвращаемых аттрибутов
     */
    protected Map<Integer, EntityAttr> getEntityAttributes(final int entitySpecId, final int entityId, final boolean fullMap) throws BGException {
        // A non-positive spec id, or a spec missing from the directory, returns null rather than
        // an empty map, so callers must handle null.
        if (entitySpecId <= 0) {
            return null;
        }

        try {
            final Directory<? extends Id> dir = getEntitySpecDirectory();
            final EntitySpec spec = (EntitySpec) dir.getDirectoryItem(entitySpecId);

            if (spec == null) {
                return null;
            }

            // The LinkedHashMap keeps the order of the spec's attribute list, so the result
            // follows the spec layout. With fullMap false, attributes without a stored value are
            // left out. With fullMap true, each of them gets a fresh EntityAttr.newInstance of its
            // type, keyed by the spec attribute id.
            final Map<Integer, EntityAttr> result = new LinkedHashMap<>(spec.getAttributeList().size());

            for (AbstractSpecAttr sa : spec.getAttributeList()) {
                final EntityAttr a = getAttribute(entityId, sa);
                if (a != null) {
                    result.put(a.getEntitySpecAttrId(), a);
                } else if (fullMap) {
                    result.put(sa.getId(), EntityAttr.newInstance(sa.getType(), entityId, sa.getId()));
                }
            }

            return result;
        } catch (Exception ex) {
            // Every failure, including a BGException from the directory or a per-type DAO, is
            // wrapped in a new BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Метод для получения аттрибутов для сущности согласно списку Id аттрибутов сущности (EntitySpecAttr),
     * возвращаемые значения имеют тип EntityAttr<?>
     * @param entityId - Id объекта бина в рамках спецификации
     * @param entitySpecAttrIds - Список Id аттрибутов сущности, null - вернуть все значения 
     * @return Map<AttrId, Attr> проинициированная коллекция возвращаемых аттрибутов для сущности
     * @throws java.lang.Exception 
     */
    protected Map<Integer, EntityAttr> getEntityAttributes(final int entityId, Set<Integer> entitySpecAttrIds) throws Exception {        
        // Walks every spec attribute in the directory, not only those of one spec. It keeps
        // AbstractSpecAttr items whose id is in entitySpecAttrIds, or all of them when the set is
        // null. Missing values get no entry, and an empty set yields an empty map. Exceptions
        // propagate unwrapped because the method declares Exception.
        final List<?> list = getEntitySpecAttrDirectory().directoryItems();
        final Map<Integer, EntityAttr> result = new LinkedHashMap<>(list.size());

        for (Object listItem : list) {
            if (listItem instanceof AbstractSpecAttr) {
                AbstractSpecAttr abstractSpecAttr = (AbstractSpecAttr) listItem;
                if (entitySpecAttrIds == null || entitySpecAttrIds.contains(abstractSpecAttr.getId())) {
                    final EntityAttr entityAttr = getAttribute(entityId, abstractSpecAttr);
                    if (entityAttr != null) {
                        result.put(entityAttr.getEntitySpecAttrId(), entityAttr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Получение всех аттрибутов сущности из справочника
     *
     * @param entityId - Id бина
     * @param fullMap - все аттрибуты на основе спецификации
     * @return Map<AttrId, Attr> проинициированная коллекция возвращаемых аттрибутов
     */
    protected Map<Integer, EntityAttr> getAllEntityAttributes(final int entityId, final boolean fullMap) throws Exception {
        // Unlike the overload that takes an id set, only EntitySpecAttr items are considered here.
        // fullMap adds an empty attribute of the right type for each one that has no stored value.
        final List<?> list = getEntitySpecAttrDirectory().directoryItems();
        final Map<Integer, EntityAttr> result = new LinkedHashMap<>(list.size());

        for (Object listItem : list) {
            if (listItem instanceof EntitySpecAttr) {
                EntitySpecAttr entitySpecAttr = (EntitySpecAttr) listItem;
                final EntityAttr entityAttr = getAttribute(entityId, entitySpecAttr);
                if (entityAttr != null) {
                    result.put(entityAttr.getEntitySpecAttrId(), entityAttr);
                } else if (fullMap) {
                    result.put(entitySpecAttr.getId(), EntityAttr.newInstance(entitySpecAttr.getType(), entityId, entitySpecAttr.getId()));
                }
            }
        }
        return result;
    }

    /**
     * For each requested id, scans the spec attribute directory for the matching item and reads
     * only that value. The map holds the value's toString, or an empty string when the id is
     * unknown or the entity has no value for it. The result is a HashMap, so it keeps no order,
     * and ids must not be null.
     */
    protected Map<Integer, String> getEntityValueForIds(final int entityId, final Set<Integer> ids) throws Exception {
        Map<Integer, String> result = new HashMap<>();
        final List<?> list = getEntitySpecAttrDirectory().directoryItems();
        for (Integer id : ids) {
            String value = "";
            for (Object listItem : list) {
                if (!(listItem instanceof AbstractSpecAttr)) {
                    continue;
                }
                AbstractSpecAttr entitySpecAttr = (AbstractSpecAttr) listItem;
                if (entitySpecAttr.getId() != id) {
                    continue;
                }
                final EntityAttr entityAttr = getAttribute(entityId, entitySpecAttr);
                if (entityAttr != null) {
                    value = entityAttr.toString();
                    break;
                }
            }
            result.put(id, value);
        }
        return result;
    }

    /**
     * Получение значения аттрибута по entity_id и attrId
     *
     * @param entityId - Id бина в рамках спецификации
     * @param entityAttrId - Id кода аттрибута
     * @return EntityAttr
     */
    protected EntityAttr getEntityAttribute(final int entityId, final int entityAttrId) throws BGException {
        // Non-positive ids, and ids absent from the directory, give null without touching the
        // database; otherwise the read is dispatched by type through getAttribute.
        if (entityAttrId <= 0) {
            return null;
        }

        try {
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            final AbstractSpecAttr specAttr = (AbstractSpecAttr) dir.getDirectoryItem(entityAttrId);
            if (specAttr == null) {
                return null;
            }
            return getAttribute(entityId, specAttr);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получение значения аттрибута по entity_id и attrId
     *
     * @param entityId - Id бина в рамках спецификации
     * @param entityAttrId - Id кода аттрибута
     * @return Optional[ EntityAttr ]
     */
    protected Optional<EntityAttr> optEntityAttribute(final int entityId, final int entityAttrId) throws BGException {
        // Same lookup as getEntityAttribute, with null turned into Optional.empty().
        return Optional.ofNullable(getEntityAttribute(entityId, entityAttrId));
    }

    //******************************************* UPDATE METHODS ***************************************************//
    /**
     * Обновление значения аттрибута
     *
     * @param entityId
     * @param entityAttr
     * @return
     * @throws BGException
     */
    protected boolean updateEntityAttribute(final int entityId, final EntityAttr entityAttr) throws SQLException, BGException {
        try {
            // The spec attribute is taken from the attribute's own spec attribute id, so
            // entityAttr must not be null. An id unknown to the directory returns false. SEPARATOR
            // and other unlisted types reach default and throw IllegalArgumentException, which the
            // catch wraps in BGException like every other failure. The return value is whatever
            // the per-type DAO's update reports.
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            final AbstractSpecAttr entitySpecAttr = (AbstractSpecAttr) dir.getDirectoryItem(entityAttr.getEntitySpecAttrId());
            if (entitySpecAttr == null) {
                return false;
            }
            switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
                case TEXT:
                    return getTextDao().update(entityId, entitySpecAttr, entityAttr);
                case INT:
                    return getIntDao().update(entityId, entitySpecAttr, entityAttr);
                case BOOLEAN:
                    return getBooleanDao().update(entityId, entitySpecAttr, entityAttr);
                case LIST:
                    return getListDao().update(entityId, entitySpecAttr, entityAttr);
                case DATE:
                    return getDateDao().update(entityId, entitySpecAttr, entityAttr);
                case HOUSE:
                    return getHouseDao().update(entityId, entitySpecAttr, entityAttr);
                case ADDRESS:
                    return getAddressDao().update(entityId, entitySpecAttr, entityAttr);
                case EMAIL:
                    return getEmailDao().update(entityId, entitySpecAttr, entityAttr);
                case CONTRACT:
                    return getContractDao().update(entityId, entitySpecAttr, entityAttr);
                case PHONE:
                    return getPhoneDao().update(entityId, entitySpecAttr, entityAttr);
                case MULTILIST:
                    return getMultiListDao().update(entityId, entitySpecAttr, entityAttr);
                case SERVICING_PERSON:
                    return getServicingPersonDao().update(entityId, entitySpecAttr, entityAttr);
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Удаление атрибута сущности
     *
     * @param entityId - ид сущности
     * @param entitySpecAttrId - код аттрибута
     * @return boolean
     * @throws BGException
     */
    public boolean deleteEntityAttribute(final int entityId, final int entitySpecAttrId) throws BGException {
        try {
            // Dispatches the same way as updateEntityAttribute. An unknown spec attribute id
            // returns false, an unlisted type such as SEPARATOR ends in a wrapped
            // IllegalArgumentException, and the result is the per-type DAO's delete result.
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            final AbstractSpecAttr entitySpecAttr = (AbstractSpecAttr) dir.getDirectoryItem(entitySpecAttrId);
            if (entitySpecAttr == null) {
                return false;
            }
            switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
                case TEXT:
                    return getTextDao().delete(entityId, entitySpecAttr);
                case INT:
                    return getIntDao().delete(entityId, entitySpecAttr);
                case BOOLEAN:
                    return getBooleanDao().delete(entityId, entitySpecAttr);
                case LIST:
                    return getListDao().delete(entityId, entitySpecAttr);
                case DATE:
                    return getDateDao().delete(entityId, entitySpecAttr);
                case HOUSE:
                    return getHouseDao().delete(entityId, entitySpecAttr);
                case ADDRESS:
                    return getAddressDao().delete(entityId, entitySpecAttr);
                case EMAIL:
                    return getEmailDao().delete(entityId, entitySpecAttr);
                case CONTRACT:
                    return getContractDao().delete(entityId, entitySpecAttr);
                case PHONE:
                    return getPhoneDao().delete(entityId, entitySpecAttr);
                case MULTILIST:
                    return getMultiListDao().delete(entityId, entitySpecAttr);
                case SERVICING_PERSON:
                    return getServicingPersonDao().delete(entityId, entitySpecAttr);
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Проверка возможности удаления аттрибута спецификации сущности
     *
     * @param entitySpecAttrId
     * @return boolean
     */
    public boolean checkEntitySpecAttrDelete(final int entitySpecAttrId) throws BGException {
        try {
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            // No null check follows this lookup, so an id missing from the directory ends in a
            // BGException wrapping a NullPointerException, not in false. The item must also be an
            // EntitySpecAttr for the cast to pass. Its type then picks the per-type DAO that
            // decides whether the spec attribute may be removed.
            final EntitySpecAttr entitySpecAttr = (EntitySpecAttr) dir.getDirectoryItem(entitySpecAttrId);
            switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
                case TEXT:
                    return getTextDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case INT:
                    return getIntDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case BOOLEAN:
                    return getBooleanDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case LIST:
                    return getListDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case DATE:
                    return getDateDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case HOUSE:
                    return getHouseDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case ADDRESS:
                    return getAddressDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case EMAIL:
                    return getEmailDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case CONTRACT:
                    return getContractDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case PHONE:
                    return getPhoneDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case MULTILIST:
                    return getMultiListDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case SERVICING_PERSON:
                    return getServicingPersonDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Сохранение аттрибутов объекта
     *
     * @param entityId
     * @param entityAttributes
     * @throws BGException
     */
    protected void updateEntityAttributes(final int entityId, Map<Integer, EntityAttr> entityAttributes) throws BGException, SQLException {
        try {
            // Every existing attribute is deleted first and the map is then inserted in full, so
            // an empty or null map leaves the entity with no attributes.
            deleteEntityAttributes(entityId);
            if (entityAttributes == null || entityAttributes.size() == 0) {
                return;
            }

            // Each value is looked up by its own spec attribute id and inserted by the DAO of that
            // type; the map keys are not consulted. An id unknown to the directory, or an unlisted
            // type, throws and is wrapped in BGException. Whatever was already deleted or inserted
            // by then is not undone in this method.
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            for (EntityAttr entityAttr : entityAttributes.values()) {
                EntitySpecAttr entitySpecAttr = (EntitySpecAttr) dir.getDirectoryItem(entityAttr.getEntitySpecAttrId());
                switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
                    case TEXT:
                        getTextDao().insert(entityId, entityAttr);
                        break;
                    case INT:
                        getIntDao().insert(entityId, entityAttr);
                        break;
                    case BOOLEAN:
                        getBooleanDao().insert(entityId, entityAttr);
                        break;
                    case LIST:
                        getListDao().insert(entityId, entityAttr);
                        break;
                    case DATE:
                        getDateDao().insert(entityId, entityAttr);
                        break;
                    case HOUSE:
                        getHouseDao().insert(entityId, entityAttr);
                        break;
                    case ADDRESS:
                        getAddressDao().insert(entityId, entityAttr);
                        break;
                    case EMAIL:
                        getEmailDao().insert(entityId, entityAttr);
                        break;
                    case CONTRACT:
                        getContractDao().insert(entityId, entityAttr);
                        break;
                    case PHONE:
                        getPhoneDao().insert(entityId, entityAttr);
                        break;
                    case MULTILIST:
                        getMultiListDao().insert(entityId, entityAttr);
                        break;
                    case SERVICING_PERSON:
                        getServicingPersonDao().insert(entityId, entityAttr);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    protected void deleteEntityAttributes(final int entityId) throws BGException, SQLException {

        // The statement text depends only on this DAO's tables and support names, never on
        // entityId, which is why it can be prepared once and cached.
        PreparedStatement ps = deleteAttributesPS;

        if (ps == null) {

            // The finished statement has the MySQL multi-table form DELETE t1, t2, ... USING
            // <entity table> LEFT JOIN t1 ON t1.<idName>=<entity table>.<beanIdName> ... WHERE
            // <entity table>.<beanIdName>=?. The entity table appears only after USING, so its own
            // row is kept and only that entity's attribute rows are removed.
            final StringBuilder query = new StringBuilder(100);
            // These five tables are added without a null guard. Phone contributes both its table
            // and its item table, while multi-list contributes only its item table.
            final String[] otherTables = {getEmailDao().table, getPhoneDao().table, getPhoneDao().itemTable, getMultiListDao().itemTable, getServicingPersonDao().table};
            // Text and date tables are always included; the other getters create their dao lazily
            // and are never null here, so their tables are always added too.
            query.append("DELETE FROM ").append(getTextDao().table).append(", ");
            if (getIntDao() != null) {
                query.append(getIntDao().table).append(", ");
            }
            if (getBooleanDao() != null) {
                query.append(getBooleanDao().table).append(", ");
            }
            if (getListDao() != null) {
                query.append(getListDao().table).append(", ");
            }
            if (getHouseDao() != null) {
                query.append(getHouseDao().table).append(", ");
            }
            if (getAddressDao() != null) {
                query.append(getAddressDao().table).append(", ");
            }
            if (getContractDao() != null) {
                query.append(getContractDao().table).append(", ");
            }
            for (String table : otherTables) {
                query.append(table).append(", ");
            }

            // The date table goes last in the delete list, so the list ends without a trailing
            // comma before USING.
            query.append(getDateDao().table);
            query.append(" USING ").append(tableName);

            final String tableNameDotBeanId = tableName + "." + support.beanIdName();
            // Join condition shared by every attribute table. It is appended right after a table
            // name, so for table T it reads T.<idName>=<entity table>.<beanIdName>.
            final String dotIdDotTableNameDotBeanId = "." + support.idName() + "=" + tableName + "." + support.beanIdName();
            // LEFT JOIN keeps the entity row even when some attribute tables have no rows for it.
            // Rows are then deleted from the tables that do have them, rather than nothing being
            // deleted at all.
            query.append(" LEFT JOIN ").append(getTextDao().table).append(" ON ").append(getTextDao().table).append(dotIdDotTableNameDotBeanId);
            if (getIntDao() != null) {
                query.append(" LEFT JOIN ").append(getIntDao().table).append(" ON ").append(getIntDao().table).append(dotIdDotTableNameDotBeanId);
            }
            if (getBooleanDao() != null) {
                query.append(" LEFT JOIN ").append(getBooleanDao().table).append(" ON ").append(getBooleanDao().table).append(dotIdDotTableNameDotBeanId);
            }
            if (getListDao() != null) {
                query.append(" LEFT JOIN ").append(getListDao().table).append(" ON ").append(getListDao().table).append(dotIdDotTableNameDotBeanId);
            }
            if (getContractDao() != null) {
                query.append(" LEFT JOIN ").append(getContractDao().table).append(" ON ").append(getContractDao().table).append(dotIdDotTableNameDotBeanId);
            }
            if (getHouseDao() != null) {
                query.append(" LEFT JOIN ").append(getHouseDao().table).append(" ON ").append(getHouseDao().table).append(dotIdDotTableNameDotBeanId);
            }
            if (getAddressDao() != null) {
                query.append(" LEFT JOIN ").append(getAddressDao().table).append(" ON ").append(getAddressDao().table).append(dotIdDotTableNameDotBeanId);
            }
            query.append(" LEFT JOIN ").append(getDateDao().table).append(" ON ").append(getDateDao().table).append(dotIdDotTableNameDotBeanId);
            for (String table : otherTables) {
                query.append(" LEFT JOIN ").append(table).append(" ON ").append(table).append(dotIdDotTableNameDotBeanId);
            }

            // The only placeholder is the entity id, bound below on every call.
            query.append(" WHERE ").append(tableNameDotBeanId).append("=?");

            ps = deleteAttributesPS = con.prepareStatement(query.toString());
        }

        ps.setInt(1, entityId);
        ps.executeUpdate();
    }

    /**
     * Sort key for attribute filters, lowest weight first.
     */
    protected static final Comparator<FilterEntityAttr> filterWeightComparator = new Comparator<FilterEntityAttr>() {

        // Weights run from 0 for int filters to 8 for boolean ones. List and multi-list share 3,
        // and email and phone share 7. Any other filter type throws IllegalArgumentException, so
        // sorting a list that holds one fails.
        private int getWeight(final FilterEntityAttr o) {
            if (o instanceof FilterEntityAttrInt) {
                return 0;
            } else if (o instanceof FilterEntityAttrHouse) {
                return 1;
            } else if (o instanceof FilterEntityAttrContract) {
                return 2;
            } else if (o instanceof FilterEntityAttrList || o instanceof FilterEntityAttrMultiList) {
                return 3;
            } else if (o instanceof FilterEntityAttrDate) {
                return 4;
            } else if (o instanceof FilterEntityAttrText) {
                return 5;
            } else if (o instanceof FilterEntityAttrAddress) {
                return 6;
            } else if (o instanceof FilterEntityAttrEmail || o instanceof FilterEntityAttrPhone) {
                return 7;
            } else if (o instanceof FilterEntityAttrBoolean) {
                return 8;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public int compare(FilterEntityAttr o1, FilterEntityAttr o2) {
            // The subtraction cannot overflow because both weights lie in 0..8. For example, a
            // text filter (5) against an int filter (0) gives 5, which puts the int filter first.
            return getWeight(o1) - getWeight(o2);
        }

    };

    /**
     * Список сущностей по набору критериев поиска, включая фильтры по значениям аттрибутов.
     *
     * @param loadAttributes - загружать аттрибуты результата. (участвует в методе getFromRS)
     * @param page
     * @param what - что
     * @param join - соединение
     * @param entityFilter - фильтры по значениям аттрибутов
     * @param filter - фильтр (WHERE)
     * @param groupBy - группировка
     * @param orderBy - сортировка
     * @param params - массив параметров
     * @return list
     */
    protected List<E> list(final boolean loadAttributes, final Page page, final String what, final String join, final List<FilterEntityAttr> entityFilter, final String filter, final String groupBy, final String orderBy, final Object... params) throws BGException {

        try {
            String orderByLoc;
            String whatLoc;
            // With this setup flag on and no explicit column list, the select adds LENGTH(title)
            // as titleLength, and ordering starts with titleLength followed by any given orderBy;
            // for example, orderBy "id" becomes "titleLength, id". With an explicit what, the flag
            // changes nothing. Both branches add the DISTINCT SQL_CALC_FOUND_ROWS prefix.
            if (Setup.getSetup().getBoolean("contract.search.order.title.length", false)) {
                orderByLoc = what == null
                        ? "titleLength" + (orderBy != null ? ", " + orderBy : "")
                        : orderBy;
                whatLoc = "DISTINCT SQL_CALC_FOUND_ROWS " + (what == null
                        ? tableName + ".*, LENGTH(" + tableName + ".title) as titleLength"
                        : what);
            } else {
                orderByLoc = orderBy;
                whatLoc = "DISTINCT SQL_CALC_FOUND_ROWS " + (what == null
                        ? tableName + ".*"
                        : what);
            }

            // join2 is passed as null, so list offers a single join fragment.
            List<E> result = listImpl(loadAttributes, page, whatLoc, join, null, entityFilter, filter, groupBy, orderByLoc, params);

            // ServerUtils.foundRows is called on the same connection right after the query, and
            // its value becomes the page's record count. SQL_CALC_FOUND_ROWS in the select is what
            // makes a total that ignores LIMIT available in MySQL.
            Page.setRecordCount(page, ServerUtils.foundRows(con));

            return result;
        } catch (SQLException e) {
            // SQL failures go to processException. If it returns without throwing, the caller gets
            // an immutable empty list and the page's record count is not updated.
            processException(e);
        }

        return Collections.emptyList();

    }

    //********************************* HELP ******************************************************************//
    /**
     * EntityFilter должен быть правильно проинициализирован и, в частности, упорядочен по возрастанию весов.
     *
     * Фильтрация коллекции согласно коллекции полей (поля имеют веса). После отработки в начале идут
     * менее всего весящие фильтры и в конце более весящие. (см. filterWeightComparator)
     *
     * @param entityFilter
     * @return
     */
    public List<FilterEntityAttr> filterInit(List<FilterEntityAttr> entityFilter) {
        // A null filter becomes an immutable empty list. With two or more filters, a list that is
        // not an ArrayList is copied first, leaving the caller's list untouched, while an
        // ArrayList is sorted in place, so its owner sees the new order. A single-element list is
        // returned as it is.
        if (entityFilter == null) {
            entityFilter = Collections.emptyList();
        } else if (entityFilter.size() > 1) {
            /*
             * Сортировка производится только тогда, когда размер entityFilter > 1.
             */
            if (!(entityFilter instanceof ArrayList)) {
                entityFilter = new ArrayList<>(entityFilter);
            }
            Collections.sort(entityFilter, filterWeightComparator);
        }
        return entityFilter;
    }

    /**
     * Имя таблицы сущности, к которой присоединяются таблицы аттрибутов в filterJoin.
     */
    protected String getEntityTableName() {
        // Subclasses may override this to join attribute tables against another table or alias.
        // filterJoin needs this method because its local variable tableName hides the inherited
        // field.
        return tableName;
    }

    /**
     * Реализация list(...) - построение и выполнение sql запроса.
     *
     * @param loadAttributes - загружать значение аттрибутов в сущность.
     *
     * @param page
     * @param what - что?
     * @param join1
     * @param join2
     * @param entityFilter - отдельная коллекция для фильтрации по значениям аттрибутов
     * @param filter - "where"
     * @param groupBy - "group by"
     * @param orderBy - "order by"
     * @param params - входные параметры
     * @return коллекция результатов, соответсвующая поиску.
     */
    protected List<E> listImpl(final boolean loadAttributes, final Page page, final String what, final String join1, final String join2, List<FilterEntityAttr> entityFilter, final String filter, final String groupBy, final String orderBy, final Object... params) throws BGException {
        final StringBuilder query = new StringBuilder(128);
        try {
            // The list is sorted once here and then used unchanged by both filterJoin and
            // filterToPS. The two walk it in the same order, which keeps each filter's
            // placeholders aligned with its bound values.
            entityFilter = filterInit(entityFilter);

            // Query layout: SELECT what FROM table, then join1 and join2 on their own lines, then
            // one INNER JOIN per attribute filter, then WHERE filter AND <attribute conditions>,
            // GROUP BY, ORDER BY and the page limit.
            query.append("SELECT ").append(what)
                    .append(" FROM ").append(tableName);

            if (join1 != null) {
                query.append('\n').append(join1);
            }
            if (join2 != null) {
                query.append('\n').append(join2);
            }

            final StringBuilder where = new StringBuilder(64);

            /*
             * заполнение конструкции join и условия where для полей фильтра
             */
            filterJoin(query, "", where, entityFilter);

            // WHERE is written only if either part is non-empty, and AND joins them only when both
            // are present. For example, filter "a=?" plus one int filter yields WHERE a=? followed
            // by AND and that filter's parenthesised condition.
            if ((filter != null && filter.length() > 0) || where.length() > 0) {
                query.append("\n WHERE ");
                if (filter != null && filter.length() > 0) {
                    query.append(filter);
                    if (where.length() > 0) {
                        query.append("\n AND");
                    }
                }
                query.append(where);
            }
            if (groupBy != null && groupBy.length() > 0) {
                query.append("\n GROUP BY ").append(groupBy);
            }
            if (orderBy != null && orderBy.length() > 0) {
                // проверка на sql injection
                if (!orderByPattern.matcher(orderBy).matches()) {
                    throw new BGException("Неправильный запрос");
                }
                query.append("\n ORDER BY ").append(orderBy);
            }
            query.append(Page.toSqlLimit(page));
            // Placeholders are bound in text order. params fill any ? in what, join1, join2 and
            // filter, starting at 1, and filterToPS continues from the last index for the
            // attribute conditions. groupBy and orderBy therefore get no bound values.
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                int idx = 0;

                for (int i = 0; i < params.length; i++) {
                    idx++;
                    setStatementParam(ps, idx, params[i]);
                }
                idx = filterToPS(ps, idx, entityFilter);

                final List<E> result = new ArrayList<>();
                try (final ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Each row becomes an entity through the subclass's getFromRS, which is
                        // also told whether to load attribute values.
                        result.add(getFromRS(rs, loadAttributes));
                    }
                }
                return result;
            }
        } catch (SQLException ex) {
            // SQL errors are logged and rethrown wrapped. A BGException from the orderBy check or
            // from getFromRS passes through unchanged.
            BGLogger.error(ex);
            throw new BGException(ex);
        }
    }

    /**
     * Превращаем текущую строку результата запроса (resultSet) в сущность E.
     *
     * @override AbstractIdDao::getFromRS(ResultSet rs)
     */
    @Override
    protected E getFromRS(final ResultSet rs) throws SQLException, BGException {
        // Reads inherited from AbstractIdDao come through here and always load attributes.
        return getFromRS(rs, true);
    }

    /**
     * Subclasses map the current row to an entity. loadAttributes tells them whether to also fetch
     * attribute values, which list lets callers skip.
     */
    protected abstract E getFromRS(final ResultSet rs, final boolean loadAttributes) throws SQLException, BGException;

    /**
     * Дописывает в query присоединение таблиц аттрибутов, а в where - условия по полям фильтра.
     *
     * @param query
     * @param wherePrefix
     * @param where
     * @param entityFilter
     */
    public void filterJoin(StringBuilder query, final String wherePrefix, final StringBuilder where, final List<FilterEntityAttr> entityFilter) {
        // tableId counts filters from 1, giving each join its own alias; for example, two text
        // filters join the text table twice, as <text table>_1 and <text table>_2. Every filter is
        // an INNER JOIN, so an entity matches only if it has a row for each filtered attribute
        // that meets every condition.
        int tableId = 0, i;
        String addressHouseTableName = null,
                addressStreetTableName = null,
                tableName;
        // The length on entry is used at the end to tell whether anything was appended and a
        // trailing AND must be cut. wherePrefix is written only before the first filter, so an
        // empty list leaves where untouched.
        final int whereLength = where.length();
        final int size = entityFilter.size();
        FilterEntityAttr a;

        for (i = 0; i < size; i++) {
            a = entityFilter.get(i);

            tableId++;//таблицы для множественного присоединения пронумерованы 

            // join с соответсвующей таблицей по фильтру
            query.append("\n INNER JOIN ");
            if (i == 0) {
                where.append(wherePrefix);
            }
            where.append(" (");

            if (a instanceof FilterEntityAttrText) {
                // Text mode 1 compares with LIKE and mode 2 with REGEXP; other modes test
                // equality. filterToPS wraps the value in % only for mode 1.
                tableName = getTextDao().table + "_" + tableId;
                query.append(getTextDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append(support.defaultValueName());
                switch (((FilterEntityAttrText) a).getMode()) {
                    case 1:
                        where.append(" LIKE ?");
                        break;
                    case 2:
                        where.append(" REGEXP ?");
                        break;
                    default:
                        where.append("=?");
                        break;
                }
            } else if (a instanceof FilterEntityAttrInt) {
                tableName = getIntDao().table + "_" + tableId;
                query.append(getIntDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
            } else if (a instanceof FilterEntityAttrBoolean) {
                tableName = getBooleanDao().table + "_" + tableId;
                query.append(getBooleanDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
            } else if (a instanceof FilterEntityAttrMultiList filterEntityAttrMultiList) {
                // List and multi-list ids are written into the SQL text instead of being bound,
                // which is why filterToPS binds nothing for them. An empty id set gives TRUE, so
                // only the join itself restricts the result, that is, the entity must have such an
                // attribute. The multi-list test comes before the list test, so an object matching
                // both takes this branch.
                tableName = getMultiListDao().itemTable + "_" + tableId;
                query.append(getMultiListDao().itemTable).append(" AS ").append(tableName);
                // where условие
                if (Utils.notEmptyCollection(filterEntityAttrMultiList.getValueIds())) {
                    where.append(tableName).append('.').append(support.defaultValueName()).append(" IN ( ").append(Utils.toString(filterEntityAttrMultiList.getValueIds())).append(" ) ");
                } else {
                    where.append("TRUE");
                }
            } else if (a instanceof FilterEntityAttrList filterEntityAttrList) {
                tableName = getListDao().table + "_" + tableId;
                query.append(getListDao().table).append(" AS ").append(tableName);
                if (Utils.notEmptyCollection(filterEntityAttrList.getValueIds())) {
                    where.append(tableName).append('.').append(support.defaultValueName()).append(" IN (").append(Utils.toString(filterEntityAttrList.getValueIds())).append(" ) ");
                } else {
                    where.append("TRUE");
                }
            } else if (a instanceof FilterEntityAttrDate) {
                tableName = getDateDao().table + "_" + tableId;
                query.append(getDateDao().table).append(" AS ").append(tableName);
                // where условие
                final FilterEntityAttrDate period = (FilterEntityAttrDate) a;
                // When both bounds are set and equal, a single equality placeholder is used.
                // Otherwise, the "(" and ")" that wrap every condition turn this into (col>=? OR ?
                // IS NULL) AND (col<=? OR ? IS NULL). That form takes four values: from, from, to,
                // to. A bound that arrives as null leaves that side open.
                if (period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals(period.getPeriodTo())) {
                    where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
                } else {
                    where.append(tableName).append('.').append(support.defaultValueName()).append(">=? OR ? IS NULL) AND (").append(tableName).append('.').append(support.defaultValueName()).append("<=? OR ? IS NULL");
                }
            } else if (a instanceof FilterEntityAttrHouse) {
                tableName = getHouseDao().table + "_" + tableId;
                query.append(getHouseDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
            } else if (a instanceof FilterEntityAttrAddress) {
                tableName = getAddressDao().table + "_" + tableId;
                // The address aliases share the filter's number, so the extra LEFT JOINs added
                // after the ON clause can refer to them. Each of the seven parts has the form (?
                // OR column=?). filterToPS binds a flag that is true when that part is not given,
                // which makes the test pass, and then the value, for fourteen placeholders per
                // address filter.
                addressHouseTableName = "address_house_" + tableId;
                addressStreetTableName = "address_street_" + tableId;
                query.append(getAddressDao().table).append(" AS ").append(tableName); //join с доп таблицами
                // where условие
                where.append(" (? OR ").append(addressStreetTableName).append('.').append("cityid=?)");
                where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("street_id=?)");
                where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("house=?)");
                where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("frac=?)");
                where.append(" AND (? OR ").append(tableName).append('.').append("pod=?)");
                where.append(" AND (? OR ").append(tableName).append('.').append("flat=?)");
                where.append(" AND (? OR ").append(tableName).append('.').append("room=?)");
            } else if (a instanceof FilterEntityAttrEmail) {
                // Email filters match the email column. Mode 1 uses LIKE and every other mode uses
                // REGEXP. filterToPS then sends mode 2 as given and wraps other modes in
                // word-boundary markers, so by default the value must match as a whole word.
                tableName = getEmailDao().table + "_" + tableId;
                query.append(getEmailDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append("email");
                switch (((FilterEntityAttrEmail) a).getMode()) {
                    case 1:
                        where.append(" LIKE ?");
                        break;
                    case 2:
                        where.append(" REGEXP ?");
                        break;
                    default:
                        where.append(" REGEXP ?");
                        break;
                }
            } else if (a instanceof FilterEntityAttrContract) {
                tableName = getContractDao().table + "_" + tableId;
                query.append(getContractDao().table).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
            } else if (a instanceof FilterEntityAttrPhone) {
                // Phone filters join the phone item table and match its phone column: LIKE for
                // mode 1, REGEXP for mode 2 and equality otherwise. filterToPS binds the raw value
                // for both mode 2 and the default.
                tableName = getPhoneDao().itemTable + "_" + tableId;
                query.append(getPhoneDao().itemTable).append(" AS ").append(tableName);
                // where условие
                where.append(tableName).append('.').append("phone");
                switch (((FilterEntityAttrPhone) a).getMode()) {
                    case 1:
                        where.append(" LIKE ?");
                        break;
                    case 2:
                        where.append(" REGEXP ?");
                        break;
                    default:
                        where.append("=?");
                        break;
                }
            } else {
                // Filter types without a branch here throw before any value is bound.
                throw new IllegalArgumentException();
            }

            // Ties the alias to the entity row through support's id columns; the condition already
            // written into where then tests the joined row.
            query.append(" ON ").append(tableName).append('.')
                    .append(support.idName()).append('=')
                    .append(getEntityTableName()).append('.')
                    .append(support.beanIdName());

            query.append(" AND ").append(tableName).append('.');
            query.append(support.typeName());
            // Narrows the join to the filtered spec attributes. List filters use their single spec
            // attribute id, and the others use their id set when it is non-empty. The ids are
            // written into the SQL as text.
            if (a instanceof FilterEntityAttrList) { // case EntityAttrList
                query.append(" IN (").append(((FilterEntityAttrList) a).getEntitySpecAttrId()).append(")");
            } else {
                if (Utils.notEmptyCollection(a.getEntitySpecAttrIds())) {
                    query.append(" IN (").append(Utils.toString(a.getEntitySpecAttrIds())).append(")");
                }
            }

            if (a instanceof FilterEntityAttrAddress) {

                // Address filters then LEFT JOIN the house row, through the address table's house
                // id column, and the street row, through the house's street_id. These supply the
                // columns used by the city, street, house and frac conditions.
                query.append("\n LEFT JOIN address_house AS ").append(addressHouseTableName);
                query.append(" ON ").append(addressHouseTableName).append(".id=")
                        .append(tableName).append('.').append(getAddressDao().addressHouseIdName);

                query.append("\n LEFT JOIN address_street AS ").append(addressStreetTableName);
                query.append(" ON ").append(addressStreetTableName).append(".id=")
                        .append(addressHouseTableName).append('.').append("street_id");
            }

            where.append(")\n AND");
        }
        // Each filter appended ")\n AND". Cutting the last five characters (newline, space and
        // AND) leaves where ending with the final closing parenthesis.
        if (where.length() > whereLength) {
            where.setLength(where.length() - 5); // убераем лишний AND
        }
    }

    /**
     * Binds values starting after idx, in the same order and number as the placeholders filterJoin
     * wrote, and returns the last index used so a caller can keep binding after it. Text, int,
     * boolean, house, contract, email and phone filters take one value each, date takes one or
     * four, address takes fourteen, and list and multi-list take none.
     */
    public int filterToPS(final PreparedStatement ps, int idx, final List<FilterEntityAttr> entityFilter) throws SQLException {
        final int size = entityFilter.size();
        FilterEntityAttr a;
        for (int i = 0; i < size; i++) {
            a = entityFilter.get(i);

            switch (a) {
                case FilterEntityAttrText attrText -> {
                    switch (attrText.getMode()) {
                        case 1 -> {
                            idx++;
                            // Mode 1 wraps the text for a contains match under LIKE; for example,
                            // ab is sent as %ab%.
                            ps.setString(idx, '%' + attrText.getValue() + '%');
                        }
                        default -> {
                            idx++;
                            ps.setString(idx, attrText.getValue());
                        }
                    }
                }
                case FilterEntityAttrInt attrInt -> {
                    idx++;
                    ps.setInt(idx, attrInt.getValue());
                }
                case FilterEntityAttrBoolean attrBoolean -> {
                    idx++;
                    ps.setBoolean(idx, attrBoolean.getValue());
                }
                case FilterEntityAttrMultiList ignored -> {
                    // значения подставлены в запрос в filterJoin
                }
                case FilterEntityAttrList ignored -> {
                    // значения подставлены в запрос в filterJoin
                }
                case FilterEntityAttrHouse attrHouse -> {
                    idx++;
                    ps.setInt(idx, attrHouse.getValue());
                }
                case FilterEntityAttrDate attrDate -> {
                    // This must choose the same branch filterJoin chose for this filter, or the
                    // number of values would not match the placeholders.
                    if (attrDate.getPeriodFrom() != null && attrDate.getPeriodTo() != null && attrDate.getPeriodFrom().equals(attrDate.getPeriodTo())) {
                        idx++;
                        ps.setDate(idx, TimeUtils.convertDateToSqlDate(attrDate.getPeriodFrom()));
                    } else {
                        Date periodFrom = TimeUtils.convertDateToSqlDate(attrDate.getPeriodFrom());
                        Date periodTo = TimeUtils.convertDateToSqlDate(attrDate.getPeriodTo());
                        idx++;
                        ps.setDate(idx, periodFrom);
                        idx++;
                        ps.setDate(idx, periodFrom);
                        idx++;
                        ps.setDate(idx, periodTo);
                        idx++;
                        ps.setDate(idx, periodTo);
                    }
                }
                case FilterEntityAttrAddress attrAddress -> {
                    idx++;
                    // Each flag is true when its part is absent (an id that is not positive, or a
                    // blank string), which makes the matching (? OR ...) test pass. For example,
                    // cityId 0 binds true and then 0, so any city matches.
                    ps.setBoolean(idx, attrAddress.getCityId() <= 0);
                    idx++;
                    ps.setInt(idx, attrAddress.getCityId());
                    idx++;
                    ps.setBoolean(idx, attrAddress.getStreetId() <= 0);
                    idx++;
                    ps.setInt(idx, attrAddress.getStreetId());
                    idx++;
                    ps.setBoolean(idx, Utils.isBlankString(attrAddress.getHouse()));
                    idx++;
                    ps.setString(idx, attrAddress.getHouse());
                    idx++;
                    ps.setBoolean(idx, Utils.isBlankString(attrAddress.getFrac()));
                    idx++;
                    ps.setString(idx, attrAddress.getFrac());
                    idx++;
                    ps.setBoolean(idx, attrAddress.getPod() <= 0);
                    idx++;
                    ps.setInt(idx, attrAddress.getPod());
                    idx++;
                    ps.setBoolean(idx, Utils.isBlankString(attrAddress.getFlat()));
                    idx++;
                    ps.setString(idx, attrAddress.getFlat());
                    idx++;
                    ps.setBoolean(idx, Utils.isBlankString(attrAddress.getRoom()));
                    idx++;
                    ps.setString(idx, attrAddress.getRoom());
                }
                case FilterEntityAttrEmail attrEmail -> {
                    switch (attrEmail.getMode()) {
                        case 1 -> {
                            idx++;
                            ps.setString(idx, '%' + attrEmail.getValue() + '%');
                        }
                        case 2 -> {
                            idx++;
                            ps.setString(idx, attrEmail.getValue());
                        }
                        default -> {
                            idx++;
                            // The default email mode wraps the value in MySQL word-boundary
                            // markers for REGEXP, so it must appear as a whole word; for example,
                            // ab will not match inside abc.
                            ps.setString(idx, "[[:<:]]" + attrEmail.getValue() + "[[:>:]]");
                        }
                    }
                }
                case FilterEntityAttrContract attrContract -> {
                    idx++;
                    ps.setInt(idx, attrContract.getValue());
                }
                case FilterEntityAttrPhone attrPhone -> {
                    switch (attrPhone.getMode()) {
                        case 1 -> {
                            idx++;
                            ps.setString(idx, '%' + attrPhone.getValue() + '%');
                        }
                        default -> {
                            idx++;
                            ps.setString(idx, attrPhone.getValue());
                        }
                    }
                }
                // Types with no case bind nothing. Through listImpl none reach this point, because
                // filterJoin has already thrown for them.
                default -> {
                }
            }
        }
        return idx;
    }

    /**
     * Исполнитель обновления адресных аттрибутов; при переполнении задача ставится в очередь с ожиданием.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool("AddressUpdater",
            null, null, 1, 30, new RejectedExecutionHandler() {
                // When the pool refuses a task, this handler blocks the submitting thread on put
                // into the pool's own queue until space frees, so address updates wait instead of
                // being dropped. If the wait is interrupted, Thread.interrupted() clears the
                // interrupt status, the error is logged and that task is lost.
                @Override
                public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException ex) {
                        Thread.interrupted();
                        BGLogger.error(ex);
                    }
                }
            });

    protected void onAddressItemUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
        // Locks on the class object, so address updates from every DAO instance and subclass in
        // this JVM run one at a time.
        synchronized (AbstractEntityAttrDao.class) {
            getAddressDao().onUpdate(context, clazz, id);
        }
    }

    /**
     * Subclasses supply newDao. The listener turns address directory change events into background
     * updates of the stored address attributes.
     */
    public abstract static class AddressItemModifiedEventListener implements EventListener<Event> {

        public AddressItemModifiedEventListener() throws BGException {
            // Registration runs on a separate thread, so the constructor returns before the
            // listener is subscribed, and events fired in between are not seen. A registration
            // failure is only logged.
            new Thread("AddressItemModifiedEventListener-init") {

                @Override
                public void run() {
                    try {
                        final EventProcessor ep = EventProcessor.getInstance();
                        ep.addListener(AddressItemModifiedEventListener.this, CityModifiedEvent.class);
                        ep.addListener(AddressItemModifiedEventListener.this, AreaModifiedEvent.class);
                        ep.addListener(AddressItemModifiedEventListener.this, StreetModifiedEvent.class);
                        ep.addListener(AddressItemModifiedEventListener.this, QuarterModifiedEvent.class);
                        ep.addListener(AddressItemModifiedEventListener.this, HouseModifiedEvent.class);
                    } catch (BGException ex) {
                        BGLogger.error(ex);
                    }
                }
            }.start();
        }

        /**
         * Builds a DAO bound to the given context; called on the executor thread once per handled
         * event.
         */
        protected abstract AbstractEntityAttrDao<?> newDao(ServerContext context);

        @Override
        public void notify(final Event e, final EventListenerContext ctx) throws BGException {

            final Class<?> clazz;
            final Id id;

            // Maps each of the five subscribed event types to its address class and takes the
            // event's new item as the Id. Any other event, or a null new item, is ignored.
            if (e instanceof CityModifiedEvent cityModifiedEvent) {
                clazz = City.class;
                id = (Id) cityModifiedEvent.getNewItem();
            } else if (e instanceof AreaModifiedEvent areaModifiedEvent) {
                clazz = Area.class;
                id = (Id) areaModifiedEvent.getNewItem();
            } else if (e instanceof StreetModifiedEvent streetModifiedEvent) {
                clazz = Street.class;
                id = (Id) streetModifiedEvent.getNewItem();
            } else if (e instanceof QuarterModifiedEvent quarterModifiedEvent) {
                clazz = Quarter.class;
                id = (Id) quarterModifiedEvent.getNewItem();
            } else if (e instanceof HouseModifiedEvent houseModifiedEvent) {
                clazz = House.class;
                id = (Id) houseModifiedEvent.getNewItem();
            } else {
                return;
            }

            if (id == null) {
                return;
            }

            // The work is handed to the shared executor, so event delivery does not wait for the
            // database update.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    //FIXME: тут можно как то получить context ?
                    final ServerContext context = new ServerContext(Setup.getSetup(), 0, 0);
                    // Each task gets a fresh ServerContext. It is committed only after the update
                    // succeeds and is destroyed in every case. A failure is logged and not
                    // retried, and the commit is skipped for it.
                    context.init();
                    try {
                        AbstractEntityAttrDao<?> dao = newDao(context);
                        dao.onAddressItemUpdate(context, clazz, id.getId());
                        context.commit();
                    } catch (Exception ex) {
                        BGLogger.error(ex);
                    } finally {
                        context.destroy();
                    }
                }
            });
        }
    }

    /**
     * Only email and phone values are validated, each through its own check method. Other types,
     * and attributes whose spec attribute id is unknown, pass without checks. A failed check is
     * wrapped in BGException.
     */
    protected void checkEntityAttribute(final EntityAttr entityAttr) throws BGException {
        try {
            final Directory<? extends Id> dir = getEntitySpecAttrDirectory();
            final AbstractSpecAttr entitySpecAttr = (AbstractSpecAttr) dir.getDirectoryItem(entityAttr.getEntitySpecAttrId());
            if (entitySpecAttr != null) {
                switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
                    case EMAIL:
                        EntityAttrEmail.check((EntityAttrEmail) entityAttr);
                        break;
                    case PHONE:
                        EntityAttrPhoneDao.check((EntityAttrPhone) entityAttr, false);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Each of these getters builds its DAO on first use through support, passing this DAO's
     * connection and the DAO itself. It stores the result in the field and returns the stored
     * instance on later calls, so each type has at most one DAO per instance.
     */
    private EntityAttrTextDao getTextDao() {
        return Optional.ofNullable(textDao)
                .orElseGet(() -> textDao = support.newTextDao(con, this));
    }

    private EntityAttrIntDao getIntDao() {
        return Optional.ofNullable(intDao)
                .orElseGet(() -> intDao = support.newIntDao(con, this));
    }

    private EntityAttrListDao getListDao() {
        return Optional.ofNullable(listDao)
                .orElseGet(() -> listDao = support.newListDao(con, this));
    }

    private EntityAttrDateDao getDateDao() {
        return Optional.ofNullable(dateDao)
                .orElseGet(() -> dateDao = support.newDateDao(con, this));
    }

    private EntityAttrHouseDao getHouseDao() {
        return Optional.ofNullable(houseDao)
                .orElseGet(() -> houseDao = support.newHouseDao(con, this));
    }

    private EntityAttrAddressDao getAddressDao() {
        return Optional.ofNullable(addressDao)
                .orElseGet(() -> addressDao = support.newAddressDao(con, this));
    }

    private EntityAttrMultiListDao getMultiListDao() {
        return Optional.ofNullable(multiListDao)
                .orElseGet(() -> multiListDao = support.newMultiListDao(con, this));
    }

    private EntityAttrEmailDao getEmailDao() {
        return Optional.ofNullable(emailDao)
                .orElseGet(() -> emailDao = support.newEmailDao(con, this));
    }

    private EntityAttrContractDao getContractDao() {
        return Optional.ofNullable(contractDao)
                .orElseGet(() -> contractDao = support.newContractDao(con, this));
    }

    private EntityAttrBooleanDao getBooleanDao() {
        return Optional.ofNullable(booleanDao)
                .orElseGet(() -> booleanDao = support.newBooleanDao(con, this));
    }

    private EntityAttrPhoneDao getPhoneDao() {
        return Optional.ofNullable(phoneDao)
                .orElseGet(() -> phoneDao = support.newPhoneDao(con, this));
    }

    private EntityAttrServicingPersonDao getServicingPersonDao() {
        return Optional.ofNullable(servicingPersonDao)
                .orElseGet(() -> servicingPersonDao = support.newServicingPersonDao(con, this));
    }

}
