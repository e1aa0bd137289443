/*
 * Shows a module's services as a checkbox table. setData collects the ticked ids from an XML
 * element, loads the services of module mid from contract/ModuleServices, and ticks the matching
 * rows. serialise later appends the ids of ticked rows as strings. setMid has to come before
 * setData when the module changes, because setData reads mid.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.admin.TransferManager;

/**
 * Услуги модуля (XML contract/ModuleServices) с отметкой выбранных.
 */
public class PatternModuleServicePanel
	extends BGUPanel
{
	/**
	 * Module id; a value of 0 or less makes setData load no services and empty the table.
	 */
	private int mid;

	private BGTableModel<ServiceItem> tableModel = new BGTableModel<ServiceItem>( PatternModuleServicePanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			// Checkbox column bound to the ServiceItem selected property.
			addColumn( "V", Boolean.class, 30, 30, 30, "selected", false, true, new BooleanTableCellRenderer() );
			addColumn( "Услуга", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};

	public PatternModuleServicePanel( int mid )
	{
		super( new BorderLayout() );
		this.mid = mid;
	}

	@Override
	protected void jbInit()
	{
		setBorder( new BGTitleBorder( " Услуги " ) );
		add( new JScrollPane( new BGUTable( tableModel ) ), BorderLayout.CENTER );
	}

	public void setMid( int mid )
	{
		this.mid = mid;
	}

	/**
	 * Загружает услуги модуля; отмечены услуги из элементов item (атрибут id) узла selected.
	 */
	public void setData( Element selected )
	{
		Set<Integer> selectedIds = new HashSet<>();
		if( selected != null )
		{
			// .//item finds item elements at any depth under selected; ids that match no loaded
			// service are simply ignored.
			XMLUtils.selectElements( selected, ".//item" ).forEach( e -> selectedIds.add( Utils.parseInt( e.getAttribute( "id" ) ) ) );
		}

		List<ServiceItem> items = new java.util.ArrayList<>();
		if( mid > 0 )
		{
			Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "ModuleServices" ).setAttribute( "mid", mid ) );
			// A failed reply leaves items empty, so the table is cleared.
			if( ClientUtils.checkStatus( doc ) )
			{
				for( Element item : XMLUtils.selectElements( doc, "//services/item" ) )
				{
					ServiceItem service = new ServiceItem();
					service.id = Utils.parseInt( item.getAttribute( "id" ) );
					service.title = item.getAttribute( "title" );
					service.selected = selectedIds.contains( service.id );
					items.add( service );
				}
			}
		}
		// Replaces every row, so ticks made before this call are lost.
		tableModel.setData( items );
	}

	/**
	 * Добавляет в list коды отмеченных услуг.
	 */
	public void serialise( List<String> list )
	{
		// Appends without clearing list, in table row order; the caller owns the list's earlier
		// contents.
		tableModel.getRows().stream().filter( s -> s.selected ).forEach( s -> list.add( String.valueOf( s.id ) ) );
	}

	/**
	 * id has no getter; the enclosing panel reads the field directly.
	 */
	public static class ServiceItem
	{
		private int id;
		private String title;
		private boolean selected;

		public String getTitle()
		{
			return title;
		}

		public boolean isSelected()
		{
			return selected;
		}

		public void setSelected( boolean selected )
		{
			this.selected = selected;
		}
	}
}
