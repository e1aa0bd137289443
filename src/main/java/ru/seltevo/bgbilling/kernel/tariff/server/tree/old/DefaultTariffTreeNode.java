/*
 * Base node of the tariff tree: it holds its ID and raw data string, links itself to its parent
 * and children, and passes requests down the tree. loadChilds builds the tree recursively from a
 * map of child lists keyed by parent ID. processRequest by default forwards a request to the
 * children on reset or while it is not yet accepted. Subclasses call the shared helpers to run
 * children, hand a request to the mirror sibling, parse the data string into key/value pairs, and
 * scale a count by a unit type.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeNode;

public class DefaultTariffTreeNode extends BGLogger implements TariffTreeNode
{
	protected TariffTreeNode _parent = null;

	protected int _deep = -1;
	protected int _nodeId = -1;
	protected String _data;

	protected Vector<TariffTreeNode> _childs;


	@Override
	public void init(String data, int deep, int nodeId)
	{
		_deep = deep;
		_data = data;
		_nodeId = nodeId;
	}


	/**
	 * The list is created on first use, so callers get an empty list rather than null for a leaf.
	 */
	@Override
	public final Vector<TariffTreeNode> getChilds()
	{
			if(_childs == null)
				_childs = new Vector<TariffTreeNode>();

		return _childs;
	}

	@Override
	public int getId()
	{
		return _nodeId;
	}

	/**
	 * Загружает всех потомков текущего узла и рекурсивно их потомков.
	 * @param parent родительский узел
	 * @param nodes hash, всех нод из базы с ключом от родителя.
	 */
	@Override
	public final void loadChilds(TariffTreeNode parent, HashMap<Integer, Vector<TariffTreeNode>> nodes)
	{
		_parent = parent;
		// Removing the entry means each child list is attached to exactly one node; lists still
		// left in the map after loading from the root were never reached.
		_childs = nodes.remove(_nodeId);

		if(_childs != null)
		{
			int size = _childs.size();
			TariffTreeNode child = null;

			for(int i = 0; i < size; i++)
			{
				child = _childs.get(i);
				child.loadChilds(this, nodes);
			}
		}
	}

	/**
	 * Для каждой ноды своя логика выборки. Необходимо перегружать этот метод
	 * @param request искомые данные и выходной параметр найдена ли нода
	 */
	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String)request.getRequestParam("action");

		// A reset goes to every subtree even after acceptance; normal requests stop descending
		// once a node has accepted.
		if((action != null && action.equals("reset")) || !request.wasAccepted())
		{
			processForChilds(request);
		}
	}

	/**
	 * Прогоняет запрос через всех потомков узла.
	 */
	protected final void processForChilds(TariffRequest request)
	{
		if(_childs != null)
		{
			int size = _childs.size();

			for(int i = 0; i < size; i++)
			{
				_childs.get(i).processRequest(request);
			}
		}
	}

	/**
	 * Передаёт запрос зеркальному (с противоположного края) узлу среди потомков родителя.
	 */
	protected final void processForMirrorNode(TariffRequest request)
	{
		if(_parent != null)
		{
			Vector<TariffTreeNode> near = _parent.getChilds();
			int size = near.size();

			for(int i = 0; i < size; i++ )
			{
				if(near.get(i) == this)
				{
					// The sibling at index size-1-i gets the request: with four siblings, index 0
					// passes to index 3. In an odd-sized list, the middle node passes the request
					// to itself.
					near.get(size - i -1).processRequest(request);

					break;
				}
			}
		}
	}

	protected final Map<String, String> getDataInHash()
	{
		Map<String, String> result = new HashMap<String, String>();

		// Pairs are separated by "%" and split on "&", so "type&1%col&5" gives {type=1, col=5}; a
		// pair that does not split into exactly two tokens is dropped.
		StringTokenizer pairsSt = new StringTokenizer(_data, "%");

		while(pairsSt.hasMoreTokens())
		{
			String pair = pairsSt.nextToken();

			StringTokenizer key_value = new StringTokenizer(pair, "&");

			if(key_value.countTokens() == 2)
				result.put(key_value.nextToken(), key_value.nextToken());
		}

		return result;
	}

	/**
	 * Scales col by the type's factor: type 2 with col 2 gives 2*1024*1024 = 2097152, and type 6
	 * with col 2 gives 7200. Types 0 and 4 return col unchanged, and any other type gives 0.
	 */
	protected final long getServiceAmount(int type, long col)
	{
		long divisor;

		switch(type)
		{
			case 0:
				divisor = col;
			break;
			case 1:
				divisor = col * 1024;
			break;
			case 2:
				divisor = col * 1024 * 1024;
			break;
			case 3:
				divisor = col * 1024 * 1024 * 1024;
			break;
			case 4:
				divisor = col;
			break;
			case 5:
				divisor = col * 60;
			break;
			case 6:
				divisor = col * 60 * 60;
			break;
			default:
				divisor = 0;
		}

		return divisor;
	}

}
