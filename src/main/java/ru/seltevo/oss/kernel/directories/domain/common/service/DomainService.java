/*
 * Declares the web-service contract for domains: save, fetch by id, list all, delete, fetch the
 * whole tree and move a set of children under a new parent.
 */
package ru.seltevo.oss.kernel.directories.domain.common.service;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface DomainService
{
    public int domainUpdate( @WebParam(name = "domain") Domain domain ) throws BGException;

    public Domain domainGet( @WebParam(name = "id") int id ) throws BGException;

    public List<Domain> domainList() throws BGException;

    public void domainDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Returns a single Domain for the whole tree.
     */
    public Domain domainTree() throws BGException;

    /**
     * The children come as a Set of ids, so a duplicate id cannot be sent twice.
     */
    public void domainMove( @WebParam(name = "newParentId") int newParentId, @WebParam(name = "children") Set<Integer> children ) throws BGException;
}
