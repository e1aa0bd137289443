/*
 * Holds a list that starts as an empty ArrayList; setPhoneList stores the given reference as is,
 * without copying, and returns this so setter calls can be chained.
 */
package ru.seltevo.bgbilling.server.tags;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.modules.megafon.common.bean.MegafonWeb;

public class TagPhoneSelector {

    private List<MegafonWeb> phoneList = new ArrayList<>();

    public List<MegafonWeb> getPhoneList() {
        return phoneList;
    }

    public TagPhoneSelector setPhoneList(List<MegafonWeb> phoneList) {
        this.phoneList = phoneList;
        return this;
    }
}
