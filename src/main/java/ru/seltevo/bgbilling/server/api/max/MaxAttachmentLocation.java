/*
 * Location attachment with the type "location" set by its constructor; unlike the other
 * attachments it has no payload and holds its coordinates as top-level fields.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class MaxAttachmentLocation
    extends MaxAttachment
{
    /**
     * BigDecimal keeps the decimal digits of a coordinate as given, without binary floating-point
     * rounding; both coordinates stay null until they are set.
     */
    @JsonProperty("latitude")
    private BigDecimal latitude;
    @JsonProperty("longitude")
    private BigDecimal longitude;

    public MaxAttachmentLocation()
    {
        setType("location");
    }

    public BigDecimal getLatitude()
    {
        return latitude;
    }

    public BigDecimal getLongitude()
    {
        return longitude;
    }

    public MaxAttachmentLocation setLatitude(BigDecimal latitude)
    {
        this.latitude = latitude;
        return this;
    }

    public MaxAttachmentLocation setLongitude(BigDecimal longitude)
    {
        this.longitude = longitude;
        return this;
    }
}
