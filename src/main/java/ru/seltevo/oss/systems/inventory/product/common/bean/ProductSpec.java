/*
 * Describes a product specification: its place in a tree of specs, the tariffs and contract labels
 * it applies to, validity dates, and the specs it depends on or excludes. It also holds customer
 * visibility and self-service flags, ordering values, a free data string and the allowed
 * activation modes. @DirectoryItem links the class to ProductSpecModifiedEvent and ProductService.
 * The tree is formed through parentId and the children list. Setters other than setChildren return
 * this, including the overrides of inherited Entity setters, so a spec can be built in one chain.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.Tied;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * Спецификация продукта: тарифы и метки, зависимости и несовместимости, режимы активации, видимость для абонента.
 */
@DirectoryItem( eventClass = ProductSpecModifiedEvent.class, serviceClass = ProductService.class )
public class ProductSpec
    extends Entity
    implements Tied, Node<ProductSpec>
{
    /**
     * ProductDao.list joins on this column to filter products by module. It counts a value of 0 as
     * a kernel spec when its kernel flag is set.
     */
    private int moduleId;
    /**
     * Returned by getParentId for the tree. The children list is set separately and is not derived
     * from this value here.
     */
    private int parentId;
    private boolean periodic;
    private String title;
    private String identifier;
    /**
     * tariffIds and contractLabels start empty and are returned by reference, so changing a set
     * obtained from a getter changes this spec. A setter swaps in the given set object itself.
     */
    private Set<Integer> tariffIds = new HashSet<>();
    private Set<Integer> contractLabels = new HashSet<>();
    private String comment;
    private String description;
    private Date dateFrom;
    private Date dateTo;
    /**
     * depends and incompatible are plain id sets. Nothing in this class checks them against each
     * other or against existing specs.
     */
    private Set<Integer> depends = new HashSet<>();
    private Set<Integer> incompatible = new HashSet<>();
    private boolean hideForCustomer;
    /**
     * hideForContractLabels and hideForContractGroupsMode are stored as given. This class does not
     * interpret the mode number.
     */
    private Set<Integer> hideForContractLabels = new HashSet<>();
    private int hideForContractGroupsMode;
    private boolean activationByCustomer;
    private boolean deactivationByCustomer;
    private boolean notRealtime;
    private int priority;
    private int sort;
    /**
     * Defaults to "{}" rather than null, so readers always get a string unless a caller sets null.
     */
    private String data = "{}";
    private List<ProductSpecActivationMode> activationModeList = new ArrayList<>();
    /**
     * Unlike the other collections, this starts as null, so code walking the tree must allow for a
     * spec without children.
     */
    private List<ProductSpec> children;

    /**
     * This override and the three below narrow the return type of inherited setters to ProductSpec
     * to keep chains typed.
     */
    @Override
    public ProductSpec setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ProductSpec setEntityId( int entityId )
    {
        super.setEntityId( entityId );
        return this;
    }

    @Override
    public ProductSpec setEntitySpecId( int entitySpecId )
    {
        super.setEntitySpecId( entitySpecId );
        return this;
    }

    @Override
    public ProductSpec setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
    {
        super.setEntityAttributes( entityAttributes );
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ProductSpec setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    /**
     * Marked as an override because an implemented interface requires a parent id for each node.
     */
    @Override
    public int getParentId()
    {
        return parentId;
    }

    public ProductSpec setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    public boolean isPeriodic()
    {
        return periodic;
    }

    public ProductSpec setPeriodic( boolean periodic )
    {
        this.periodic = periodic;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ProductSpec setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public ProductSpec setIdentifier( String identifier )
    {
        this.identifier = identifier;
        return this;
    }

    public Set<Integer> getTariffIds()
    {
        return tariffIds;
    }

    public ProductSpec setTariffIds( Set<Integer> tariffIds )
    {
        this.tariffIds = tariffIds;
        return this;
    }

    public Set<Integer> getContractLabels()
    {
        return contractLabels;
    }

    public ProductSpec setContractLabels( Set<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ProductSpec setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public ProductSpec setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ProductSpec setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ProductSpec setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public Set<Integer> getDepends()
    {
        return depends;
    }

    public ProductSpec setDepends( Set<Integer> depends )
    {
        this.depends = depends;
        return this;
    }

    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    public ProductSpec setIncompatible( Set<Integer> incompatible )
    {
        this.incompatible = incompatible;
        return this;
    }

    public boolean isHideForCustomer()
    {
        return hideForCustomer;
    }

    public ProductSpec setHideForCustomer( boolean hideForCustomer )
    {
        this.hideForCustomer = hideForCustomer;
        return this;
    }

    public Set<Integer> getHideForContractLabels()
    {
        return hideForContractLabels;
    }

    public ProductSpec setHideForContractLabels( Set<Integer> hideForContractLabels )
    {
        this.hideForContractLabels = hideForContractLabels;
        return this;
    }

    public int getHideForContractGroupsMode()
    {
        return hideForContractGroupsMode;
    }

    public ProductSpec setHideForContractGroupsMode( int hideForContractGroupsMode )
    {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
        return this;
    }

    public boolean isActivationByCustomer()
    {
        return activationByCustomer;
    }

    public ProductSpec setActivationByCustomer( boolean activationByCustomer )
    {
        this.activationByCustomer = activationByCustomer;
        return this;
    }

    public boolean isDeactivationByCustomer()
    {
        return deactivationByCustomer;
    }

    public ProductSpec setDeactivationByCustomer( boolean deactivationByCustomer )
    {
        this.deactivationByCustomer = deactivationByCustomer;
        return this;
    }

    public boolean isNotRealtime()
    {
        return notRealtime;
    }

    public ProductSpec setNotRealtime( boolean notRealtime )
    {
        this.notRealtime = notRealtime;
        return this;
    }

    public int getPriority()
    {
        return priority;
    }

    public ProductSpec setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    public int getSort()
    {
        return sort;
    }

    public ProductSpec setSort( int sort )
    {
        this.sort = sort;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public ProductSpec setData( String data )
    {
        this.data = data;
        return this;
    }

    public List<ProductSpecActivationMode> getActivationModeList()
    {
        return activationModeList;
    }

    public ProductSpec setActivationModeList( List<ProductSpecActivationMode> activationModeList )
    {
        this.activationModeList = activationModeList;
        return this;
    }

    /**
     * Returns null until setChildren has been called.
     */
    @Override
    public List<ProductSpec> getChildren()
    {
        return children;
    }

    /**
     * Returns void, unlike the other setters here, so it ends a chain.
     */
    @Override
    public void setChildren( List<ProductSpec> children )
    {
        this.children = children;
    }
}
