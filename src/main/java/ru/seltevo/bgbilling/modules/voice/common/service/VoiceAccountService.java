/*
 * Web service for voice accounts. voiceAccountSpecTitleList returns id and title pairs, and
 * voiceAccountTypeGet loads one VoiceAccountType, with its required-data flags, by its id.
 */
package ru.seltevo.bgbilling.modules.voice.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccountType;
import ru.seltevo.common.model.IdTitle;

/**
 * Аккаунты модуля телефонии.
 */
@WebService
public interface VoiceAccountService
{
    List<IdTitle> voiceAccountSpecTitleList()
        throws BGException;

    VoiceAccountType voiceAccountTypeGet( @WebParam(name = "id") int id )
        throws BGException;
}
