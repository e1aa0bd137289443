/*
 * Carries lookup data for the pattern editor tabs, the tariff group list, whose setter returns
 * this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import java.util.List;
import ru.seltevo.common.model.IdTitle;

public class PatternData
{
    private List<IdTitle> tariffGroupList;

    public PatternData()
    {
    }

    public List<IdTitle> getTariffGroupList()
    {
        return tariffGroupList;
    }

    public PatternData setTariffGroupList( List<IdTitle> tariffGroupList )
    {
        this.tariffGroupList = tariffGroupList;
        return this;
    }

}
