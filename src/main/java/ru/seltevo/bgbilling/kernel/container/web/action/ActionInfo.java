/*
 * Describes an action class and runs its operations. The constructor indexes the class's public,
 * non-static, no-argument methods by name, and getMethod looks one up by the requested operation.
 * invoke runs that method, then copies the action's result map into request attributes. When an
 * XML root is given, it also writes each result into that root: scalars and dates become
 * attributes, iterables become elements of items, and everything else is marshalled through a
 * per-class JAXB context that all instances share.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;
import ru.seltevo.common.TimeUtils;

/**
 * Описание веб-действия: его операции (открытые методы без параметров) и вывод результата.
 */
public class ActionInfo
    extends ManagedBeanInfo<AbstractAction>
{
    /**
     * One JAXBContext per runtime value class, shared by all instances and built on first use. A
     * fresh Marshaller is created for each call, because Marshaller instances are not thread-safe
     * while contexts are.
     */
    private static final Map<Class<?>, JAXBContext> JAXB_CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    /**
     * Operation name to method; filled only in the constructor and read afterwards.
     */
    private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

    public ActionInfo(Class<? extends AbstractAction> clazz)
    {
        super(clazz);
        // getMethods returns inherited public methods as well, so operations declared in
        // superclasses of the action are reachable too.
        for (Method method : clazz.getMethods())
        {
            // Excludes Object's own methods (toString, hashCode…) and static helpers; any public
            // getter of the action also qualifies as an operation.
            if (method.getParameterCount() == 0 && Modifier.isPublic(method.getModifiers()) && method.getDeclaringClass() != Object.class
                && !Modifier.isStatic(method.getModifiers()))
            {
                // Only one method per name is kept: the first one getMethods returns, for example
                // when a bridge method shares the name.
                methods.putIfAbsent(method.getName(), method);
            }
        }
    }

    public Method getMethod(String operation)
        throws NoSuchMethodException
    {
        Method method = methods.get(operation);
        if (method == null)
        {
            // An unknown operation "list" on class a.b.MyAction yields the message
            // "a.b.MyAction.list".
            throw new NoSuchMethodException(clazz.getName() + "." + operation);
        }
        return method;
    }

    /**
     * Выполняет операцию; результат действия (если оно не выводило ответ само) - в атрибуты запроса
     * и в rootNode: простые значения - атрибутами, остальные - элементами JAXB.
     */
    public void invoke(Element rootNode, AbstractAction action, Method method)
        throws Exception
    {
        // If the operation throws, the exception propagates wrapped in InvocationTargetException,
        // and no results are published.
        method.invoke(action);

        for (Map.Entry<String, Object> e : action.result.entrySet())
        {
            // Every entry, null values included, becomes a request attribute; under the servlet
            // API a null value removes the attribute.
            action.context.request.setAttribute(e.getKey(), e.getValue());
        }

        if (rootNode == null)
        {
            return;
        }
        for (Map.Entry<String, Object> e : action.result.entrySet())
        {
            Object value = e.getValue();
            if (value == null)
            {
                continue;
            }
            // Scalars become attributes of the root element via toString, so a key "count" with
            // value 5 gives count="5".
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum)
            {
                rootNode.setAttribute(e.getKey(), value.toString());
            }
            else if (value instanceof Date)
            {
                // Dates become attributes formatted as day.month.year hours:minutes:seconds.
                rootNode.setAttribute(e.getKey(), TimeUtils.format((Date)value, "dd.MM.yyyy HH:mm:ss"));
            }
            else if (value instanceof Iterable)
            {
                // An Iterable under key "rows" becomes a <rows> child with one <item> per non-null
                // element; an empty collection still produces an empty <rows/>. A Map is not
                // Iterable, so it falls through to plain marshalling.
                Element list = rootNode.getOwnerDocument().createElement(e.getKey());
                rootNode.appendChild(list);
                for (Object item : (Iterable<?>)value)
                {
                    if (item != null)
                    {
                        marshal(list, "item", item);
                    }
                }
            }
            else
            {
                // Any other object is marshalled as a child element named after its key.
                marshal(rootNode, e.getKey(), value);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void marshal(Element rootNode, String name, Object value)
        throws JAXBException
    {
        // The context is keyed by the runtime class, so a subclass gets its own context rather
        // than its declared supertype's.
        Class<?> clazz = value.getClass();
        JAXBContext context = JAXB_CONTEXTS.get(clazz);
        if (context == null)
        {
            context = JAXBContext.newInstance(clazz);
            JAXB_CONTEXTS.put(clazz, context);
        }
        Marshaller marshaller = context.createMarshaller();
        // Wrapping the value in a JAXBElement with the given name lets classes without
        // @XmlRootElement be marshalled. Marshalling into a DOM node appends the output as a child
        // of that node.
        marshaller.marshal(new JAXBElement(new QName(name), clazz, value), rootNode);
    }
}
