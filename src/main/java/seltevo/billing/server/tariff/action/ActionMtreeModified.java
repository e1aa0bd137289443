/*
 * Collects the tariff tree modified events for one module tree from TariffTreeBuilder and
 * publishes each through the EventProcessor singleton.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;

public class ActionMtreeModified extends ActionBase {

  @Override
  public void doAction() throws Exception {

    int mtreeId = getIntParameter("mtreeId", -1);

    if (mtreeId <= 0) {
      throw new BGIllegalArgumentException();
    }

    List<TariffTreeModifiedEvent> events = new ArrayList<TariffTreeModifiedEvent>();

    // The builder fills the list passed in; nothing is published until it has finished.
    new TariffTreeBuilder(this.con).getMtreeModifiedEvents(mtreeId, userId, events);

    // An empty list publishes nothing.
    for (TariffTreeModifiedEvent event : events) {
      EventProcessor.getInstance().publish(event);
    }
  }
}
