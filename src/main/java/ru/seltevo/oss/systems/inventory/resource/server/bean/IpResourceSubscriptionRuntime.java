package ru.seltevo.oss.systems.inventory.resource.server.bean;

/**
 * Занятые подпиской адреса IP-ресурса (для подписки на один адрес addressTo = null).
 */
public class IpResourceSubscriptionRuntime
{
    /**
     * The address arrays are stored as passed, without copying. A null addressTo means a single
     * address.
     */
    public final long id;
    public final byte[] addressFrom;
    public final byte[] addressTo;

    public IpResourceSubscriptionRuntime( long id, byte[] addressFrom, byte[] addressTo )
    {
        this.id = id;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
    }
}
