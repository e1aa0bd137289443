/*
 * Prepares a mail before sending from its configuration. It applies an optional custom subject,
 * then fills a body template whose ${name} and ${a.b} placeholders are resolved by reflection
 * against the mail object's own getters, with ${text} bound to the existing text part. The filled
 * template replaces the content of the "text" part, or is added as a new part when the mail has
 * none.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.handler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeBodyPart;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Применяет к письму тему и шаблон текста из настройки.
 * В шаблоне ${имя} заменяется значением свойства письма (getИмя()), ${text} - исходным текстом письма.
 */
public class MailConfigDefaultHandler
    extends MailConfigAbstractHandler
{
    private static final String TEXT_KEY = "text";
    /**
     * Matches ${...} containing only word characters and dots, and captures the path; for example
     * "${contract.title}" captures "contract.title". A placeholder containing any other character,
     * such as a space, is left in the text unchanged.
     */
    private static final Pattern VARIABLE = Pattern.compile( "\\$\\{([\\w.]+)\\}" );

    @Override
    public void applyMailConfig( MailData mailData, MailConfig mailConfig )
        throws BGException
    {
        // The subject changes only in CUSTOM mode with a non-blank custom subject; in every other
        // case the mail keeps its own subject.
        if( mailConfig.getSubjectMode() == MailConfig.SubjectMode.CUSTOM && mailConfig.getSubjectCustom() != null
            && !mailConfig.getSubjectCustom().isBlank() )
        {
            mailData.setSubject( mailConfig.getSubjectCustom() );
        }

        // CUSTOM mode takes the custom pattern and any other mode takes the default one. A null or
        // blank result leaves the body untouched.
        String pattern = mailConfig.getPatternMode() == MailConfig.PatternMode.CUSTOM ? mailConfig.getPatternCustom() : mailConfig.getPatternDefault();
        if( pattern == null || pattern.isBlank() )
        {
            return;
        }

        try
        {
            MimeBodyPart textPart = mailData.getMimeBodyPart( TEXT_KEY );
            Map<String, Object> values = properties( mailData );
            // The text entry is put after the getter properties, so ${text} always means the
            // current body, even if the mail also has a getText method.
            values.put( TEXT_KEY, textPart != null ? textPart.getContent() : "" );

            String text = fill( pattern, values );
            if( textPart != null )
            {
                // The filled text is written back into the existing part as UTF-8.
                textPart.setText( text, "utf-8" );
            }
            else
            {
                mailData.addTextPart( TEXT_KEY, text );
            }
        }
        catch( Exception e )
        {
            // Any failure, whether from reflection or from MIME handling, reaches the caller as a
            // BGException.
            throw new BGException( e );
        }
    }

    private static String fill( String pattern, Map<String, Object> values )
    {
        Matcher m = VARIABLE.matcher( pattern );
        StringBuilder result = new StringBuilder();
        while( m.find() )
        {
            Object value = resolve( values, m.group( 1 ) );
            // quoteReplacement keeps $ and backslashes in values literal, and unknown or null
            // values become empty strings. Example: pattern "Hi ${name}!" with name = "A$B" gives
            // "Hi A$B!".
            m.appendReplacement( result, Matcher.quoteReplacement( value != null ? String.valueOf( value ) : "" ) );
        }
        m.appendTail( result );
        return result.toString();
    }

    /**
     * Значение по пути "свойство.вложенное_свойство"; нет такого свойства - null.
     */
    private static Object resolve( Map<String, Object> values, String path )
    {
        String[] names = path.split( "\\." );
        // Example: path "contract.title" looks up "contract" in the map, then reads the title
        // property of that object. A missing step yields null and ends the loop.
        Object value = values.get( names[0] );
        for( int i = 1; i < names.length && value != null; i++ )
        {
            value = properties( value ).get( names[i] );
        }
        return value;
    }

    private static Map<String, Object> properties( Object bean )
    {
        Map<String, Object> result = new HashMap<>();
        for( Method method : bean.getClass().getMethods() )
        {
            // Only public, non-static, parameterless methods count. Methods declared by Object are
            // skipped, so getClass never turns into a "class" property.
            if( method.getParameterCount() != 0 || Modifier.isStatic( method.getModifiers() ) || method.getDeclaringClass() == Object.class )
            {
                continue;
            }

            String name = method.getName();
            String property = null;
            // getFooBar becomes "FooBar", and isFooBar becomes "FooBar" only when it returns
            // primitive boolean. Bare "get" or "is" are ignored.
            if( name.startsWith( "get" ) && name.length() > 3 )
            {
                property = name.substring( 3 );
            }
            else if( name.startsWith( "is" ) && name.length() > 2 && method.getReturnType() == boolean.class )
            {
                property = name.substring( 2 );
            }

            if( property != null )
            {
                try
                {
                    // Lower-casing only the first letter turns "FooBar" into "fooBar", the name
                    // used in the template.
                    result.put( Character.toLowerCase( property.charAt( 0 ) ) + property.substring( 1 ), method.invoke( bean ) );
                }
                catch( Exception e )
                {
                    // свойство недоступно - в шаблоне останется пустым
                }
            }
        }
        return result;
    }
}
