/*
 * Defines the web service contract for editing shared directories. It covers the cache version of
 * a directory by item class and module, and deleting address houses and address directory entries.
 * It lists, reads, updates and deletes tariff option groups, and lists, updates and deletes
 * contract comment patterns. It also builds the contract group table as one string.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.ClassNameAdapter;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.common.model.Id;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@WebService
public interface DirectoryService
{
    /**
     * The item class travels as its class name through ClassNameAdapter, so the class must be
     * loadable where the call is received.
     */
    public long getVersion( @WebParam(name = "directoryItemClass") @XmlJavaTypeAdapter(ClassNameAdapter.class) Class< ? extends Id > directoryItemClass, @WebParam(name = "moduleId") int moduleId ) throws BGException;

    public void addressHouseDelete( @WebParam(name = "id") int id ) throws BGException;

    public void addressDirectoryDelete( @WebParam(name = "id") int id, @WebParam(name = "mode") int mode, @WebParam(name = "flag") String flag ) throws BGException;

    public List<TariffOptionGroup> tariffOptionGroupList() throws BGException;

    /**
     * Tariff option groups are addressed by a String id, while contract comment patterns use an
     * int id.
     */
    public TariffOptionGroup tariffOptionGroupGet( @WebParam(name = "id") String id ) throws BGException;

    public void tariffOptionGroupUpdate( @WebParam(name = "tariffOptionGroup") TariffOptionGroup tariffOptionGroup ) throws BGException;

    public void tariffOptionGroupDelete( @WebParam(name = "id") String id ) throws BGException;

    /**
     * The whole table comes back as a single string, and calcContracts is passed through
     * unchanged.
     */
    public String contractGroupTable( @WebParam(name = "calcContracts") boolean calcContracts ) throws BGException;

    public List<ContractCommentPattern> contractCommentPatternList() throws BGException;

    public void contractCommentPatternUpdate( @WebParam(name = "contractCommentPattern") ContractCommentPattern contractCommentPattern ) throws BGException;

    public void contractCommentPatternDelete( @WebParam(name = "contractCommentPatternId") int contractCommentPatternId ) throws BGException;
}
