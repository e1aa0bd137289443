/*
 * Web-service contract for the mail settings screen. A client lists components, lists the mails of
 * one component, then reads or saves a mail's configuration addressed by component id, module id
 * and key. It can also list and update general key/value settings, and every method may throw
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface MailService
{
    public List<MailComponentDto> mailComponentList() throws BGException;

    public List<MailDto> mailList( @WebParam(name = "componentId") String componentId ) throws BGException;

    public MailConfig mailConfigGet( @WebParam(name = "componentId") String componentId, @WebParam(name = "moduleId") int moduleId, @WebParam(name = "key") String key ) throws BGException;

    public void mailConfigUpdate( @WebParam(name = "mailConfig") MailConfig mailConfig ) throws BGException;

    public List<KeyValue> configList() throws BGException;

    public void configParamUpdate( @WebParam(name = "keyValue") KeyValue keyValue ) throws BGException;
}
