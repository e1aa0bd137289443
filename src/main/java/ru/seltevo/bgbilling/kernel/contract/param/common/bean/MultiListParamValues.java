package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Значения параметра-мультисписка договора.
 */
@SuppressWarnings("serial")
public class MultiListParamValues
    extends ArrayList<ListParamValue>
{
    /**
     * Значения через запятую, в порядке списка.
     */
    public String toStringValue()
    {
        // Each element contributes its toString(), so custom values replace directory values; an
        // empty list gives "".
        return stream().map( ListParamValue::toString ).collect( Collectors.joining( ", " ) );
    }
}
