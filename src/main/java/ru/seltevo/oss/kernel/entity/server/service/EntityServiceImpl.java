/*
 * Exposes entity specs, their attributes and the list items of attributes as a web service
 * endpoint. Most methods run one directory call from the service context inside the inherited
 * tryReturn or tryCall wrappers. The two attribute listings instead open an EntitySpecAttrDao on
 * the service connection and close it before returning. List items come from a directory requested
 * per entity spec id, while specs and attributes use directories requested with 0. Deleting an
 * attribute first checks every spec and the product spec data for references, and removes it only
 * when both checks pass.
 */
package ru.seltevo.oss.kernel.entity.server.service;

import jakarta.jws.WebService;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;

@WebService(
		endpointInterface = "ru.seltevo.oss.kernel.entity.common.service.EntityService"
	)
@SuppressWarnings("unchecked")
public class EntityServiceImpl extends AbstractService
	implements EntityService
{
	private Directory<EntitySpec> entitySpecDirectory;

	public EntityServiceImpl()
	{
		super();
	}

	private Directory<EntitySpec> getEntitySpecDirectory()
		throws	BGException
	{
		return Optional.ofNullable( entitySpecDirectory )
			.orElse(
				entitySpecDirectory = context.getDirectory(	EntitySpec.class, 0 )
			);
	}

	private Directory<EntitySpecAttr> entitySpecAttrDirectory;

	private Directory<EntitySpecAttr> getEntitySpecAttrDirectory()
		throws	BGException
	{
		return Optional.ofNullable( entitySpecAttrDirectory )
			.orElse(
				entitySpecAttrDirectory = context.newDirectory(	EntitySpecAttr.class, 0 )
			);
	}

	public EntitySpec entitySpecGet(int id)
		throws	BGException
	{
		// Looks up one spec by id in the spec directory. The id stays captured in the lambda until
		// tryReturn runs it.
		return tryReturn( () ->
			getEntitySpecDirectory()
				.getDirectoryItem( id )
		);
	}

	public List<EntitySpec> entitySpecList()
		throws	BGException
	{
		return tryReturn( () ->
			getEntitySpecDirectory()
				.directoryItems()
		);
	}

	public List<EntitySpecDTO> entitySpecDtoList()
		throws	BGException
	{
		// Reads the same spec list as entitySpecList and converts each spec with toEntitySpecDTO.
		// The stream's toList keeps the order and size the directory returned.
		return tryReturn( () ->
			getEntitySpecDirectory()
				.directoryItems()
				.stream().map( EntitySpec::toEntitySpecDTO )
				.toList()
		);
	}

	public int entitySpecUpdate(EntitySpec entitySpec)
		throws	BGException
	{
		// Returns the id of the item that updateDirectoryItem hands back, not the id read from the
		// argument, so callers get whatever id the directory gave the stored spec.
		return tryReturn( () ->
			getEntitySpecDirectory()
				.updateDirectoryItem( entitySpec )
				.getId()
		);
	}


	public EntitySpecAttr entitySpecAttrGet(int id) throws BGException {
		return tryReturn(() ->
				getEntitySpecAttrDirectory().getDirectoryItem(id)
		);
	}


	public List<EntitySpecAttr> entitySpecAttrList()
		throws BGException
	{
		// Reads attributes through the DAO rather than the attribute directory. The catch also
		// covers failures raised while the DAO closes, and every such exception reaches the caller
		// wrapped in a BGException.
		try (EntitySpecAttrDao dao = new EntitySpecAttrDao(getConnection())) {
			return dao.directoryItems();
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}


	public List<EntitySpecAttr> entitySpecAttrListByType(int type) throws BGException {
		// Has no catch clause, unlike entitySpecAttrList, so exceptions pass through as thrown.
		// The try-with-resources still closes the DAO on every exit.
		try (EntitySpecAttrDao dao = new EntitySpecAttrDao(getConnection())) {
			return dao.listByType(type);
		}
	}

	public int entitySpecAttrUpdate(EntitySpecAttr entitySpecAttr) throws BGException {
		return tryReturn(() ->
			getEntitySpecAttrDirectory().updateDirectoryItem(entitySpecAttr)
				.getId()
		);
	}

	//list item attributes
	public List<EntitySpecAttrListItem> entitySpecAttrListItemList(int entitySpecId ) throws BGException {
		// The entity spec id is the directory key, so each spec has its own set of list items.
		// Update and delete below must pass the same key to reach the same set.
		return tryReturn( ()->
				context.getDirectory(
						EntitySpecAttrListItem.class, entitySpecId )
						.directoryItems()
		);
	}



	public int entitySpecAttrListItemUpdate( int entitySpecId, EntitySpecAttrListItem item ) throws BGException {
		return tryReturn(() ->
				context.getDirectory(
						EntitySpecAttrListItem.class, entitySpecId )
						.updateDirectoryItem( item )
						.getId()
		);
	}

	public void entitySpecAttrListItemDelete( int entitySpecId, int id ) throws BGException {
		tryCall(() ->
				context.getDirectory(
						EntitySpecAttrListItem.class, entitySpecId )
						.deleteDirectoryItem( id )
		);
	}



	public void entitySpecAttrDelete( int id ) throws BGException {
		tryCall(() -> {
			// Every spec returned by entitySpecList is scanned, and the first attribute that
			// matches this id stops the deletion with a BGMessageException carrying a user-facing
			// text.
			for (EntitySpec s : entitySpecList()) {
				for (AbstractSpecAttr a : s.getAttributeList()) {
					if (a.getId() == id) {
						throw new BGMessageException("Невозможно удалить, т.к. атрибут привязан к сущности.");
					}
				}
			}

			// Runs only after the spec scan passes. If the product spec DAO reports linked values
			// for this attribute, deletion is refused. Otherwise the directory delete runs while
			// the DAO is still open inside the same block.
			try (ProductSpecDao productSpecDao = new ProductSpecDao(getConnection())) {
				if (!productSpecDao.checkEntitySpecAttrDelete(id)) {
					throw new BGMessageException("Невозможно удалить, т.к. существуют связанные значения.");
				}

				getEntitySpecAttrDirectory().deleteDirectoryItem(id);
			}
		});
	}


	@Override
	public EntityAttrAddress entityAttrAddressGet(int entityId, int entitySpecId, EntitySpecType entitySpecType, int moduleId) throws BGException {
		return null;
	}
}
