/*
 * Payment-type node that holds an ordered list of children, forming a tree that can be searched by
 * id and sorted by title recursively. The child list stays null until addChild or setChildren is
 * called.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.common.model.TreeNode;

public class AbstractPaymentTypes<N extends AbstractPaymentTypes<N>>
extends PaymentType
implements TreeNode<N>
{
	private List<N> children;

    public AbstractPaymentTypes()
	{}
	
    public AbstractPaymentTypes(BalanceBaseType baseType)
    {
        super(baseType.getId(), baseType.getTitle(), baseType.getType(), baseType.getEditable(), baseType.getParentId());        
    }

	@Override
	public List<N> getChildren()
	{
		return children;
	}

	public void setChildren(List<N> children)
	{
		 this.children = children;
	}

	@Override
	public boolean isEmpty()
	{
		return this.children == null ? true : this.children.isEmpty();
	}
	
	public void addChild(N child)
	{
		if (this.children == null)
		{
			this.children = new ArrayList<>();
		}
		this.children.add(child);
	}

	/**
	 * Needs a non-null child list, so call it only after addChild or setChildren.
	 */
	public void removeChild(N child)
	{
        this.children.remove(child);
	}    

    /**
     * Example: for root 0 with child 5, whose child is 7, findCodePath(7) collects [7, 5, 0] and
     * the loop reverses it to [0, 5, 7]. An unknown id gives an empty array. The array's component
     * type is this node's runtime class.
     */
    public N[] findCodePath(int pid)
    {
    	@SuppressWarnings("unchecked")
		List<N> result = new ArrayList<>();
    	
		findCodePath(pid, result);

		int size = result.size();
		@SuppressWarnings("unchecked")
		N[] r = (N[])Array.newInstance(this.getClass(), size);
    	
		for(int i=0; i<size; i++)
			r[i] = result.get(size-i-1);
    	
    	return r;
    }
    
    @SuppressWarnings("unchecked")
	private void findCodePath(int pid, List<N> path)
    {
    	// A node is matched against pid before its children are searched. The first child subtree
    	// in list order that finds a match ends the search, so a duplicate id later in the tree is
    	// never reached.
    	if(pid == getId())
    	{
    		path.add((N)this);
    		return;
    	}
    	
    	if(this.children != null)
    	{
    		for(N item: this.children)
    		{
    			((AbstractPaymentTypes<N>)item).findCodePath(pid, path);
    			// A non-empty path means the child's subtree matched. This relies on the path
    			// being empty when the search starts.
    			if(!path.isEmpty())
    			{
    				path.add((N)this);
    				return;
    			}
    		}
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void sortByTitle()
    {
    	sortChildren();
    }
    
	protected void sortChildren()
	{		
		if (children == null)
		{
			return;
		}
		// Titles are compared lowercased, so none may be null. After this level is sorted, each
		// child sorts its own children, and the recursion ends at nodes whose list is null.
		Collections.sort(children, new Comparator<PaymentType>(){
			@Override
			public int compare(PaymentType pt1, PaymentType pt2)
			{
				String title1 = pt1.getTitle().toLowerCase();
				String title2 = pt2.getTitle().toLowerCase();
				return title1.compareTo(title2);
			}
		});
		
		for(N item: children)
		{
			item.sortChildren();
		}
	}
}
