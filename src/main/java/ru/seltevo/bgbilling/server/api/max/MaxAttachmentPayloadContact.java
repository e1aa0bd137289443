/*
 * Payload of a contact attachment: vcfInfo maps to "vcf_info" as a plain string, and maxInfo maps
 * to "max_info" as a nested MaxUser. Both setters return this, so a payload can be built in one
 * chain.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentPayloadContact
{
    @JsonProperty("vcf_info")
    private String vcfInfo;

    @JsonProperty("max_info")
    private MaxUser maxInfo;

    public String getVcfInfo()
    {
        return vcfInfo;
    }

    public MaxUser getMaxInfo()
    {
        return maxInfo;
    }

    public MaxAttachmentPayloadContact setVcfInfo(String vcfInfo)
    {
        this.vcfInfo = vcfInfo;
        return this;
    }

    public MaxAttachmentPayloadContact setMaxInfo(MaxUser maxInfo)
    {
        this.maxInfo = maxInfo;
        return this;
    }
}
