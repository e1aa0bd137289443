/*
 * Web-service contract for contract patterns and for the number generators and sequences they use.
 * It lists patterns by title filter, and lists, gets, updates and deletes generators and sequences
 * by id. Every method may throw BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров, генераторы номеров и последовательности.
 */
@WebService
public interface ContractPatternService
{
    /**
     * Шаблоны для создания договора; titleFilter - подстрока названия или null для всех.
     */
    List<ContractPatternInfo> contractPatternlist( @WebParam(name = "titleFilter") String titleFilter )
        throws BGException;

    /**
     * The pattern editor fills its generator combo from this list, showing each generator's title
     * and pattern.
     */
    List<BGGenerator> patternGeneratorList()
        throws BGException;

    BGGenerator patternGeneratorGet( @WebParam(name = "id") int id )
        throws BGException;

    void patternGeneratorUpdate( @WebParam(name = "generator") BGGenerator generator )
        throws BGException;

    void patternGeneratorDelete( @WebParam(name = "id") int id )
        throws BGException;

    List<BGSequence> patternSequenceList()
        throws BGException;

    /**
     * Returns only the ids and titles of sequences, without full BGSequence objects.
     */
    List<IdTitle> patternSequenceTitles()
        throws BGException;

    BGSequence patternSequenceGet( @WebParam(name = "id") int id )
        throws BGException;

    void patternSequenceUpdate( @WebParam(name = "sequence") BGSequence sequence )
        throws BGException;

    void patternSequenceDelete( @WebParam(name = "id") int id )
        throws BGException;
}
