/*
 * Accepts a zone node when exactly two of its children react to the request, running each child
 * against a cleared acceptance flag. History messages record the zone data and the outcome. A
 * reset is passed to all children.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeNode;

public class ZoneTariffTreeNode extends DefaultTariffTreeNode
{
	@Override
	public void processRequest(TariffRequest request)
	{
		if("reset".equals((String)request.getRequestParam("action")))
		{
			processForChilds(request);
		}
		else
		{
			if(!request.wasAccepted() && _childs != null)
			{
				request.clearHistory();
				request.addHistoryMsg("Зона "+_data+" вошел ");

				int size = _childs.size();
				TariffTreeNode child = null;
				int acceptCount = 0;

				for(int i = 0; i < size; i++)
				{
					child = _childs.get(i);

					// A child counts if it accepts or raises relevance, so a child that only adds
					// relevance still counts.
					int relBefore = request.getRelevance();
					request.setNoAccepted();
					child.processRequest(request);
					int relAfter = request.getRelevance();

					if(request.wasAccepted() || relAfter > relBefore)
						acceptCount++;
				}

				// узел зоны принимается, только если сработали ровно два потомка
				if(acceptCount == 2)
				{
					request.setAccepted();
				}
				else
				{
					request.setNoAccepted();
					// Relevance is zeroed on rejection, so children's partial relevance does not
					// carry over.
					request.setRelevance(0);
				}
				request.addHistoryMsg(" принят: "+request.wasAccepted()+"; relevance: "+request.getRelevance()+"; acceptCount: "+acceptCount);
			}
		}
	}
}
