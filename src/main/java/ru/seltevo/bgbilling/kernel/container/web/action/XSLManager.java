/*
 * Applies XSL templates from a configured directory and either writes the output into a JAXP
 * Result or DOM node, or mails it. Every public path goes through newTransformer. That method
 * checks that the file exists, compiles it to Templates or reuses a cached copy while the file's
 * modification time is unchanged, and returns a fresh Transformer. Errors reach callers as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * XSL-шаблоны из каталога webroot/xsl (ключ xsl.path): преобразование и отправка результата почтой.
 * Скомпилированные шаблоны кэшируются, если xslt.cache=true, до изменения файла.
 */
public class XSLManager
{
    /**
     * Single shared instance; the caches below are therefore shared by all callers.
     */
    private static final XSLManager instance = new XSLManager();

    public static XSLManager getInstance()
    {
        return instance;
    }

    /**
     * Both maps are keyed by the template name relative to the XSL directory. cacheTime records
     * the file's lastModified value at the moment the cached Templates was compiled.
     */
    private final Map<String, Templates> cache = new ConcurrentHashMap<String, Templates>();
    private final Map<String, Long> cacheTime = new ConcurrentHashMap<String, Long>();

    private XSLManager()
    {
    }

    public File getTemplateFile(String file)
    {
        // The directory is read from settings on every call, so a changed xsl.path takes effect
        // without a restart; the name may include subdirectories.
        String dir = Setup.getSetup().getPathProperty("xsl.path", "webroot/xsl");
        return new File(dir, file);
    }

    private Transformer newTransformer(String file)
        throws BGException
    {
        File template = getTemplateFile(file);
        // A missing file fails with a BGMessageException before any compilation is attempted.
        if (!template.isFile())
        {
            throw new BGMessageException("Файл шаблона не найден: " + template);
        }
        try
        {
            // With caching off, templates starts as null, so the file is compiled on every call
            // and nothing is stored.
            boolean useCache = Setup.getSetup().getBoolean("xslt.cache", true);
            Templates templates = useCache ? cache.get(file) : null;
            Long time = cacheTime.get(file);
            // Recompiles on a cache miss or when the file's modification time differs from the one
            // recorded, in either direction.
            if (templates == null || time == null || time != template.lastModified())
            {
                templates = TransformerFactory.newInstance().newTemplates(new StreamSource(template));
                if (useCache)
                {
                    cache.put(file, templates);
                    cacheTime.put(file, template.lastModified());
                }
            }
            // Templates objects are thread-safe and can be shared, but Transformers are not, so
            // each call gets its own.
            return templates.newTransformer();
        }
        catch (Exception e)
        {
            // Any compilation error is reported with the template name prepended.
            throw new BGException("Ошибка шаблона " + file + ": " + e.getMessage(), e);
        }
    }

    public void transform(Source source, String file, Result result)
        throws BGException
    {
        try
        {
            // A BGException from newTransformer passes through unchanged; transformation errors
            // are wrapped.
            newTransformer(file).transform(source, result);
        }
        catch (BGException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Результат - дочерними узлами node.
     */
    public void transform(Source source, String file, Node node)
        throws BGException
    {
        // DOMResult on an existing node appends the transformation output as its children.
        transform(source, file, new DOMResult(node));
    }

    /**
     * Преобразует и отправляет результат письмом.
     *
     * @param params параметры шаблона (может быть null)
     * @param contentType тип текста письма
     * @param fileName если задано и attach - результат вложением с этим именем
     * @param recipients адреса через ;
     */
    public void transformAndSend(String file, Source source, Map<String, Object> params, String contentType, String fileName, boolean attach,
                                 String recipients, String subject)
        throws BGException
    {
        Transformer transformer = newTransformer(file);
        if (params != null)
        {
            // Each map entry becomes an XSL parameter under the same name.
            params.forEach(transformer::setParameter);
        }
        StringWriter writer = new StringWriter();
        try
        {
            // The whole output is buffered in memory as a string before the mail is built.
            transformer.transform(source, new StreamResult(writer));
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }

        try
        {
            // The mail data is labelled "xsl." plus the template name; recipients are passed as
            // the semicolon-separated string.
            MailData mailData = new MailData("xsl." + file).setRecipients(recipients).setSubject(subject);
            if (attach && fileName != null)
            {
                // Sent as an attachment only when attach is true and a file name is given; the
                // text is encoded as UTF-8 bytes.
                mailData.addPart("file", "attachment", contentType, fileName, writer.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            else
            {
                // Otherwise sent as a text part, with the charset appended, so "text/html" becomes
                // "text/html; charset=UTF-8".
                mailData.addTextPart("text", writer.toString(), contentType + "; charset=UTF-8");
            }
            new MailMsg(Setup.getSetup()).sendMessage(mailData);
        }
        catch (BGException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BGException("Ошибка отправки " + file + ": " + e.getMessage(), e);
        }
    }
}
