/*
 * Implements a directory by calling a web-service proxy reflectively through method names built
 * from the item class name plus Get, List, Update or Delete. The proxy comes from
 * ClientContext.getPort for the service class named in the item's DirectoryItem annotation. The
 * item list is loaded once and cached; Update and Delete drop the cache so the next read reloads
 * it. UserInfo items are handled separately through UserService with module code 0.
 */
package ru.seltevo.bgbilling.client.common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;

/**
 * Справочник на клиенте через сервис элемента (аннотация {@link DirectoryItem#serviceClass()}):
 * методы сервиса &lt;элемент&gt;Get(id), &lt;элемент&gt;List(), &lt;элемент&gt;Update(элемент), &lt;элемент&gt;Delete(id);
 * пользователи (UserInfo) - через UserService.
 */
public class ClientDirectory<K extends Id>
	implements Directory<K>
{
	private final Class<K> itemClass;
	private final ClientContext context;
	private final int moduleId;
	private final String prefix;
	private List<K> items;

	public ClientDirectory( ClientContext context, Class<K> itemClass, int moduleId )
	{
		this.context = context;
		this.itemClass = itemClass;
		this.moduleId = moduleId;
		String name = itemClass.getSimpleName();
		// First letter lowered: "TariffPlan" becomes "tariffPlan", so the list method looked for
		// is "tariffPlanList".
		this.prefix = Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 );
	}

	private Object service()
		throws BGException
	{
		DirectoryItem annotation = itemClass.getAnnotation( DirectoryItem.class );
		// Object.class as serviceClass is treated the same as a missing annotation.
		if( annotation == null || annotation.serviceClass() == Object.class )
		{
			throw new BGException( "Справочник " + itemClass.getSimpleName() + " недоступен на клиенте" );
		}
		return context.getPort( annotation.serviceClass(), moduleId );
	}

	private Object call( String suffix, Object... args )
		throws Exception
	{
		Object service = service();
		// First pass: any public method with the exact name and argument count; the first one
		// found is invoked.
		for( Method method : service.getClass().getMethods() )
		{
			if( method.getName().equals( prefix + suffix ) && method.getParameterCount() == args.length )
			{
				return method.invoke( service, args );
			}
		}
		// список с фильтрами (tariffPlanList(labelIds, personType, title), reserveTypeList(used)): без фильтров - весь справочник
		for( Method method : service.getClass().getMethods() )
		{
			// Second pass, for calls without arguments only: a method of that name whose
			// parameters are all reference types or boolean. For example, a list method with three
			// filter arguments is called with three nulls.
			if( args.length == 0 && method.getName().equals( prefix + suffix )
				&& Arrays.stream( method.getParameterTypes() ).allMatch( type -> !type.isPrimitive() || type == boolean.class ) )
			{
				// boolean parameters receive false; every other parameter receives null.
				return method.invoke( service, Arrays.stream( method.getParameterTypes() ).map( type -> type == boolean.class ? Boolean.FALSE : null ).toArray() );
			}
		}
		throw new BGException( "Справочник " + itemClass.getSimpleName() + ": нет операции " + prefix + suffix );
	}

	@Override
	public K getDirectoryItem( int id )
		throws Exception
	{
		// Users skip the cached list and are fetched one at a time from UserService.
		if( itemClass == UserInfo.class )
		{
			User user = context.getPort( UserService.class, 0 ).userGet( id );
			return user == null ? null : itemClass.cast( new UserInfo( user.getId(), user.getName() ) );
		}
		// Loads the whole list if it is not cached yet; ids missing from it fall back to the
		// service's Get method.
		for( K item : directoryItems() )
		{
			if( item.getId() == id )
			{
				return item;
			}
		}
		return itemClass.cast( call( "Get", id ) );
	}

	@Override
	public K getDirectoryItem( String title )
		throws Exception
	{
		for( K item : directoryItems() )
		{
			// Matches on the item's toString; a null title never matches, giving null.
			if( title != null && title.equals( String.valueOf( item ) ) )
			{
				return item;
			}
		}
		return null;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public synchronized List<K> directoryItems()
		throws Exception
	{
		if( items == null )
		{
			if( itemClass == UserInfo.class )
			{
				List<K> result = new ArrayList<>();
				for( User user : context.getPort( UserService.class, 0 ).findUsers( null, null, -1, -1, new Page( 1, -1 ), 0 ).getList() )
				{
					result.add( itemClass.cast( new UserInfo( user.getId(), user.getName() ) ) );
				}
				items = result;
			}
			else
			{
				// The service result is copied into a new ArrayList before caching.
				items = new ArrayList<>( (List<K>)call( "List" ) );
			}
		}
		return items;
	}

	@Override
	public K updateDirectoryItem( K item )
		throws Exception
	{
		Object result = call( "Update", item );
		items = null;
		// A positive Integer result is taken as the item's id and set on it; any other result
		// leaves the item as it was.
		if( result instanceof Integer id && id > 0 )
		{
			item.setId( id );
		}
		return item;
	}

	@Override
	public int deleteDirectoryItem( int id )
		throws Exception
	{
		call( "Delete", id );
		items = null;
		// Returns the id it was given, not the service's result.
		return id;
	}
}
