/*
 * Exposes, over a SOAP web service, the contract-type entries of the shared generator and sequence
 * stores, plus a list of contract pattern infos with an optional title filter. Each method builds
 * a fresh DAO on getConnection() inside a tryReturn or tryCall lambda from AbstractService, so
 * this class keeps no state between calls. Generator and sequence lists ask only for the CONTRACT
 * type, and updates stamp that type onto the object before saving.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.kernel.sequence.server.bean.BGSequenceDao;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService")
public class ContractPatternServiceImpl
    extends AbstractService
    implements ContractPatternService
{
    @Override
    public List<ContractPatternInfo> contractPatternlist( String titleFilter )
        throws BGException
    {
        // Filtering happens in memory after the DAO returns every pattern, as a case-insensitive
        // substring match; a null or empty filter returns the whole list. Example: filter "Corp"
        // becomes "corp", so a title "Big CORP Ltd" is kept and "Retail" is dropped, and an entry
        // with a null title is dropped whenever a filter is given.
        return tryReturn( () -> {
            List<ContractPatternInfo> list = new ContractPatternDao( getConnection() ).getPatternInfoList();
            if( titleFilter != null && !titleFilter.isEmpty() )
            {
                String filter = titleFilter.toLowerCase();
                list.removeIf( info -> info.getTitle() == null || !info.getTitle().toLowerCase().contains( filter ) );
            }
            return list;
        } );
    }

    @Override
    public List<BGGenerator> patternGeneratorList()
        throws BGException
    {
        return tryReturn( () -> new BGGeneratorDao( getConnection() ).list( BGGeneratorType.CONTRACT ) );
    }

    @Override
    public BGGenerator patternGeneratorGet( int id )
        throws BGException
    {
        return tryReturn( () -> new BGGeneratorDao( getConnection() ).get( id ) );
    }

    @Override
    public void patternGeneratorUpdate( BGGenerator generator )
        throws BGException
    {
        // The null check sits outside tryCall, so the argument error is thrown before any
        // connection is requested.
        if( generator == null )
        {
            throw new BGIllegalArgumentException();
        }
        // CONTRACT is written onto the caller's own object, so a generator sent with another type
        // is saved as a contract generator; the value returned by setGeneratorType is what update
        // receives.
        tryCall( () -> new BGGeneratorDao( getConnection() ).update( generator.setGeneratorType( BGGeneratorType.CONTRACT ) ) );
    }

    @Override
    public void patternGeneratorDelete( int id )
        throws BGException
    {
        // Only the id reaches the DAO here; no type is passed, unlike the list call.
        tryCall( () -> new BGGeneratorDao( getConnection() ).delete( id ) );
    }

    @Override
    public List<BGSequence> patternSequenceList()
        throws BGException
    {
        return tryReturn( () -> new BGSequenceDao( getConnection() ).list( BGSequenceType.CONTRACT ) );
    }

    @Override
    public List<IdTitle> patternSequenceTitles()
        throws BGException
    {
        // Reduces each contract sequence to an id and title pair; Stream.toList returns an
        // unmodifiable list.
        return tryReturn( () -> new BGSequenceDao( getConnection() ).list( BGSequenceType.CONTRACT ).stream()
            .map( sequence -> new IdTitle( sequence.getId(), sequence.getTitle() ) ).toList() );
    }

    @Override
    public BGSequence patternSequenceGet( int id )
        throws BGException
    {
        return tryReturn( () -> new BGSequenceDao( getConnection() ).get( id ) );
    }

    @Override
    public void patternSequenceUpdate( BGSequence sequence )
        throws BGException
    {
        if( sequence == null )
        {
            throw new BGIllegalArgumentException();
        }
        // As with generators, CONTRACT is forced onto the caller's sequence before it is saved.
        tryCall( () -> new BGSequenceDao( getConnection() ).update( sequence.setSequenceType( BGSequenceType.CONTRACT ) ) );
    }

    @Override
    public void patternSequenceDelete( int id )
        throws BGException
    {
        tryCall( () -> new BGSequenceDao( getConnection() ).delete( id ) );
    }
}
