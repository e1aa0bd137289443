/*
 * Bean linking a component id and title to a service by id, name, operation and expression, with
 * its own id from Id. Every setter returns this, including the overridden setId, so an instance
 * can be filled in one chain; serviceId is 0 until set and the strings are null.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.Id;

public class ActionExpressionData extends Id
{
    private String componentId;
    private String title;
    private int serviceId;
    private String serviceName;
    private String serviceOperation;
    private String serviceExpression;

    public String getComponentId()
    {
        return componentId;
    }

    public ActionExpressionData setComponentId( String componentId)
    {
        this.componentId = componentId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ActionExpressionData setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ActionExpressionData setServiceId( int serviceId)
    {
        this.serviceId = serviceId;
        return this;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public ActionExpressionData setServiceName( String serviceName)
    {
        this.serviceName = serviceName;
        return this;
    }

    public String getServiceOperation()
    {
        return serviceOperation;
    }

    public ActionExpressionData setServiceOperation( String serviceOperation)
    {
        this.serviceOperation = serviceOperation;
        return this;
    }

    public String getServiceExpression()
    {
        return serviceExpression;
    }

    public ActionExpressionData setServiceExpression( String serviceExpression)
    {
        this.serviceExpression = serviceExpression;
        return this;
    }

    /**
     * Overridden only to return ActionExpressionData so setId can be chained with the other
     * setters.
     */
    @Override
    public ActionExpressionData setId( int id)
    {
        super.setId( id);
        return this;
    }
}
