/*
 * Web service for mail administration that lists mail components and their mails from MailCache,
 * reads and saves per-mail settings through MailConfigCache and MailConfigDao, and reads or edits
 * SMTP-related lines of the main configuration. A per-mail MailConfig also carries the shared
 * record keyed "default", 0, "default": on read, that record's custom pattern and handler become
 * this config's patternDefault and handlerDefault, and on update, changed defaults are written
 * back to it. Writes run inside tryCall with the connection from getConnection. The config update
 * then resets the cache, and the parameter edit publishes ModuleConfigModifiedEvent after commit.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigDao;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService")
public class MailServiceImpl
        extends AbstractService
        implements MailService
{
    @Override
    public List<MailComponentDto> mailComponentList()
            throws BGException
    {
        return new MailCache().getMailComponentList();
    }

    @Override
    public List<MailDto> mailList( String componentId )
            throws BGException
    {
        // A purely numeric id is taken as a module id and replaced by that module's installed
        // name, so "5" and module 5's name select the same list; any other string is used
        // unchanged.
        if ( componentId.matches( "^\\d+$" ) )
        {
            componentId = ModuleCache.getInstance().getModule( Utils.parseInt( componentId ) ).getInstalledModule().getName();
        }
        // A null list from the cache becomes an empty result, and each MailData is converted with
        // toMailDto.
        return Optional.ofNullable( new MailCache().getMailList( componentId ) ).orElse( Collections.emptyList() ).stream().map( MailData::toMailDto ).toList();
    }

    @Override
    public MailConfig mailConfigGet( final String componentId, final int moduleId, final String key )
            throws BGException
    {
        MailConfig mailConfig = new MailConfigCache().getMailConfig( componentId, moduleId, key );
        // With no stored record, a new MailConfig is built from the requested keys, so the caller
        // never gets null.
        if ( mailConfig == null )
        {
            mailConfig = new MailConfig().setComponentId( componentId ).setModuleId( moduleId ).setKey( key );
        }
        // The shared defaults live under the fixed keys "default", 0, "default"; if that record is
        // missing, both default fields stay unset.
        final MailConfig defaultMailConfig = new MailConfigCache().getMailConfig( "default", 0, "default" );
        if ( defaultMailConfig != null )
        {
            mailConfig.setPatternDefault( defaultMailConfig.getPatternCustom() );
            mailConfig.setHandlerDefault( defaultMailConfig.getHandlerCustom() );
        }
        return mailConfig;
    }

    @Override
    public void mailConfigUpdate( final MailConfig mailConfig )
            throws BGException
    {
        tryCall( () -> {

            // One DAO and connection serve both the per-mail row and the default row, so both
            // writes happen inside the same tryCall.
            final MailConfigDao mailConfigDao = new MailConfigDao( getConnection() );

            mailConfigDao.update( mailConfig );

            // If no default row exists yet, one is built with component and key "default" and then
            // saved only if a value below differs.
            MailConfig defaultMailConfig = new MailConfigCache().getMailConfig( "default", 0, "default" );

            if ( defaultMailConfig == null )
            {
                defaultMailConfig = new MailConfig();
                defaultMailConfig.setComponentId( "default" );
                defaultMailConfig.setKey( "default" );
            }

            // The default row is rewritten only when the submitted patternDefault differs from its
            // stored custom pattern, with null against non-null counted as a difference: null vs
            // null or "a" vs "a" skip the write, while "a" vs null writes.
            if ( ( mailConfig.getPatternDefault() == null && defaultMailConfig.getPatternCustom() != null )
                    || ( mailConfig.getPatternDefault() != null && defaultMailConfig.getPatternCustom() == null )
                    || ( mailConfig.getPatternDefault() != null && defaultMailConfig.getPatternCustom() != null
                            && !mailConfig.getPatternDefault().equals( defaultMailConfig.getPatternCustom() ) ) )
            {
                defaultMailConfig.setPatternCustom( mailConfig.getPatternDefault() );
                mailConfigDao.update( defaultMailConfig );
            }

            // Same null-aware comparison for the handler; if both pattern and handler changed, the
            // default row is updated twice, and the second write carries both new values.
            if ( ( mailConfig.getHandlerDefault() == null && defaultMailConfig.getHandlerCustom() != null )
                    || ( mailConfig.getHandlerDefault() != null && defaultMailConfig.getHandlerCustom() == null )
                    || ( mailConfig.getHandlerDefault() != null && defaultMailConfig.getHandlerCustom() != null
                            && !mailConfig.getHandlerDefault().equals( defaultMailConfig.getHandlerCustom() ) ) )
            {
                defaultMailConfig.setHandlerCustom( mailConfig.getHandlerDefault() );
                mailConfigDao.update( defaultMailConfig );
            }

            // Reset after all writes so the next mailConfigGet reads the stored values instead of
            // cached ones.
            new MailConfigCache().resetCache();
        } );
    }

    @Override
    public List<KeyValue> configList()
            throws BGException
    {
        final Setup setup = Setup.getSetup();

        final List<KeyValue> values = new ArrayList<>();
        // Only the keys listed in the field below are reported, in that order, and a key with no
        // value in Setup reports "".
        keys.forEach( key -> values.add( new KeyValue( key, setup.get( key, "" ) ) ) );

        return values;
    }

    @Override
    public void configParamUpdate( final KeyValue keyValue )
            throws BGException
    {
        tryCall( () -> {
            final ConfigDAO configDAO = new ConfigDAO( getConnection() );
            // Edits the active configuration with id 0; if there is none, a BGMessageException
            // ends the call before anything is written.
            final ConfigData configData = configDAO.getActiveConfig( 0 );

            if ( configData == null )
            {
                throw new BGMessageException( "Конфиг не найден" );
            }

            boolean add = true;
            final List<String> list = new ArrayList<>();
            // A line matches only by the exact prefix "key=": each match is replaced with the new
            // value, or dropped when that value is blank, so a blank value removes the parameter;
            // every other line keeps its place.
            for ( String line : configData.getConfig().split( "\n" ) )
            {
                if ( line.startsWith( keyValue.getKey() + "=" ) )
                {
                    add = false;
                    if ( Utils.isBlankString( keyValue.getValue() ) )
                    {
                        continue;
                    }
                    line = keyValue.getKey() + "=" + keyValue.getValue();
                }
                list.add( line );
            }
            // With no matching line, the pair is appended at the end, e.g. key "mail.smtp.port"
            // and value "25" add "mail.smtp.port=25"; this branch does not check for a blank
            // value.
            if ( add )
            {
                list.add( keyValue.getKey() + "=" + keyValue.getValue() );
            }

            configData.setConfig( Utils.toString( list, "\n" ) );

            configDAO.update( configData );

            // Published only after commit, so listeners see the saved text; it uses the same 0 as
            // getActiveConfig and the caller's userId.
            EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( 0, userId ) );
        } );
    }

    /**
     * Fixed keys reported by configList; configParamUpdate does not check its key against this
     * list.
     */
    private List<String> keys = Arrays.asList(
            "mail.smtp.host",
            "mail.smtp.port",
            "mail.smtp.user",
            "mail.smtp.auth",
            "mail.smtp.starttls.enable",
            "mail.smtp.submitter",
            "mail.smtp.localhost",
            "mail.smtp.connectiontimeout",
            "mail.smtp.timeout",
            "mail.smtp.writetimeout",
            "mail.smtp.ssl.enable",
            "mail.smtp.proxy.host",
            "mail.smtp.proxy.port",
            "mail.from.email",
            "mail.encoding",
            "mail.debug"
    );
}
