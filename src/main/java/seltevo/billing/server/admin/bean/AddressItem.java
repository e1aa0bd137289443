/*
 * Mutable bean for a named address element, used by AddressHouse for its area, quarter and street,
 * holding the city id and an optional loaded City.
 */
package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

public class AddressItem extends Id
{
    private int cityId;
    private String title;
    private City city;

    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId)
    {
        this.cityId = cityId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public City getCity()
    {
        return city;
    }

    public void setCity( City city)
    {
        this.city = city;
    }
}
