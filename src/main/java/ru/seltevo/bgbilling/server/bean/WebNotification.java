/*
 * Mutable bean for one web notification, carrying an id from Id, a contract id and a notification
 * id, data and result strings that this class never parses, a state, an actual-date window and a
 * delivery time. Every setter returns this, so instances are built by chaining.
 */
package ru.seltevo.bgbilling.server.bean;

import java.time.LocalDateTime;

import ru.seltevo.common.model.Id;

public class WebNotification
    extends Id
{
    private int contractId;

    private int notificationId;

    private String data;

    private String result;

    /**
     * Null until set, since no default state is assigned here.
     */
    private WebNotificationState state;

    /**
     * Both bounds are zone-less LocalDateTime values, and nothing here checks that from precedes
     * to.
     */
    private LocalDateTime actualDateFrom;

    private LocalDateTime actualDateTo;

    /**
     * Stays null until set.
     */
    private LocalDateTime deliveredTime;

    /**
     * Overridden only to narrow the return type, so a chain can start with setId and continue with
     * the WebNotification setters.
     */
    @Override
    public WebNotification setId(int id)
    {
        super.setId(id);
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public WebNotification setContractId(int contractId)
    {
        this.contractId = contractId;
        return this;
    }

    public int getNotificationId()
    {
        return notificationId;
    }

    public WebNotification setNotificationId(int notificationId)
    {
        this.notificationId = notificationId;
        return this;
    }

    public String getResult()
    {
        return result;
    }

    public WebNotification setResult(String result)
    {
        this.result = result;
        return this;
    }

    public WebNotificationState getState()
    {
        return state;
    }

    public WebNotification setState(WebNotificationState state)
    {
        this.state = state;
        return this;
    }

    public LocalDateTime getDeliveredTime() {
        return deliveredTime;
    }

    public WebNotification setDeliveredTime(LocalDateTime deliveredTime) {
        this.deliveredTime = deliveredTime;
        return this;
    }

    public WebNotification setData(String data) {
        this.data = data;
        return this;
    }

    public String getData() {
        return data;
    }

    public WebNotification setActualDateFrom(LocalDateTime actualDateFrom)
    {
        this.actualDateFrom = actualDateFrom;
        return this;
    }

    public WebNotification setActualDateTo(LocalDateTime actualDateTo)
    {
        this.actualDateTo = actualDateTo;
        return this;
    }

    public LocalDateTime getActualDateFrom()
    {
        return actualDateFrom;
    }

    public LocalDateTime getActualDateTo()
    {
        return actualDateTo;
    }
}
