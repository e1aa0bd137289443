/*
 * Holds one module's settings as a concurrent string map, filled either from the module's active
 * configuration text read through ConfigDAO or from a map the caller passes in. Loading splits the
 * text into key=value lines and skips lines that start with '#'. It strips a leading '@' from
 * keys, expands {@name} references from values parsed earlier, and lets a JVM system property with
 * the same key win. The getters read the map, and sub, filter, subIndexed and subKeyed build views
 * by key prefix. inherit layers Preferences over the map, and a few getters resolve their key
 * through a per-module ModuleSetupKeys class found by reflection.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.GeneralParameterMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Реализация настроечного объекта для модуля.
 * Настроечные параметры загружаются из БД, значение можно переопределить
 * системным свойством с тем же ключом.
 */
public class ModuleSetup
    extends GeneralParameterMap
{
    /**
     * Used by subIndexed to split a suffix at its first dot only, giving the index and the subkey.
     */
    private final static Pattern patternDot = Pattern.compile("\\.");//$NON-NLS-1$

    // точка, перед которой нет обратной косой черты
    private final static Pattern patternUnescapedDot = Pattern.compile("(?<!\\\\)\\.");//$NON-NLS-1$

    /**
     * Group 1 is the referenced name, made of word characters and dots, and is looked up as a key
     * among values already loaded.
     */
    private final static Pattern variablePattern = Pattern.compile("\\{@([\\w\\.]+)\\}");//$NON-NLS-1$

    /**
     * Set once when the object is built; getInitDate returns it unchanged.
     */
    private Date initDate = new Date();

    private final int moduleId;

    /**
     * ConcurrentHashMap rejects null keys and values, so updateData throws NullPointerException if
     * the incoming map holds a null.
     */
    private final Map<String, String> data = new ConcurrentHashMap<String, String>();

    /**
     * Leaves the map empty; the public constructors fill it, and inherit's subclass reads
     * everything through overrides instead.
     */
    private ModuleSetup(int moduleId)
    {
        this.moduleId = moduleId;
    }

    public ModuleSetup(Connection con, int moduleId)
    {
        this(moduleId);
        // Entries are parsed into a local map first, so {@name} references resolve only against
        // lines earlier in the same text; the result then replaces the contents in one updateData
        // call.
        final Map<String, String> data = new HashMap<String, String>();
        loadModuleSetup(con, data);
        updateData(data);
    }

    public ModuleSetup(int moduleId, Map<String, String> data)
    {
        this(moduleId);
        updateData(data);
    }

    /**
     * Прочитать настроечные параметры для модуля
     * @param con соединение с БД
     * @param data куда добавить параметры
     */
    protected void loadModuleSetup(Connection con, Map<String, String> data)
    {
        try {
            final String config = new ConfigDAO(con).getActiveModuleConfig(moduleId);

            // A missing active config is logged and leaves the setup empty; exceptions below are
            // also only logged, so the constructor never fails here.
            if( config == null )
            {
                BGLogger.error("Error load module setup (moduleId=" + moduleId + ")");//$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            // StringTokenizer skips empty tokens, so blank lines vanish, and trim in loadData also
            // drops a trailing carriage return.
            loadData(config, "\n", data);//$NON-NLS-1$
        }
        catch (Exception ex)
        {
            BGLogger.error("Error load module setup (moduleId=" + moduleId + ")", ex);//$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Разобрать настройки вида {@code key=value}, разделённые {@code delim}.
     */
    private void loadData(String conf, final String delim, final Map<String, String> data)
    {
        final StringTokenizer st = new StringTokenizer(Utils.maskNull(conf), delim);
        while( st.hasMoreTokens() )
        {
            loadDataEntry(data, st.nextToken().trim());
        }
    }

    private void loadDataEntry(final Map<String, String> data, final String line)
    {
        // The check runs after trim, so indented comment lines are skipped too.
        if (line.startsWith("#")) {
            return;
        }

        // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c". A line
        // without '=' is ignored, and the key is not trimmed, so "a = b" stores key "a " with
        // value " b".
        int pos = line.indexOf('=');
        if( pos > -1 )
        {
            String key = line.substring(0, pos);
            final String value = line.substring(pos + 1);

            // "@host=x" is stored under "host", so references and lookups use the name without
            // '@'.
            if (key.startsWith("@")) {
                key = key.substring(1);
            }

            // A system property named like the key replaces the expanded value, and a later line
            // with the same key overwrites an earlier one.
            data.put(key, System.getProperty(key, insertVariablesValues(value, data)));
        }
    }

    private String insertVariablesValues(final String value, final Map<String, String> data)
    {
        Matcher m = variablePattern.matcher(value);

        // The first match is handled before the loop; each later one in the loop follows the same
        // rule.
        if (m.find()) {
            StringBuffer newValue = new StringBuffer(value.length() + 16);

            String varName = m.group(1);
            String var = data.get(varName);

            if (var != null) {
                // quoteReplacement makes '$' and '\' in the substituted value literal instead of
                // group references.
                var = Matcher.quoteReplacement(var);
                m.appendReplacement(newValue, var);
            }

            while (m.find()) {

                var = data.get(m.group(1));

                if (var != null) {
                    var = Matcher.quoteReplacement(var);
                    m.appendReplacement(newValue, var);
                }
            }

            m.appendTail(newValue);

            return newValue.toString();
        }

        return value;
    }

    protected void updateData(Map<String, String> data)
    {
        // putAll then retainAll swaps the contents without the map ever being empty. Old {a,b} and
        // new {b,c} pass through {a,b,c} to {b,c}, so concurrent readers may briefly see the stale
        // key a.
        this.data.putAll(data);
        this.data.keySet().retainAll(data.keySet());
    }

    public Date getInitDate()
    {
        return initDate;
    }

    /**
     * Вернуть целочисленный параметр. В случае ошибки будет возвращено {@code def}.
     */
    public int getInt(String key, int def)
    {
        try
        {
            final String value = get(key, null);
            // A missing or empty value gives def, and surrounding spaces are trimmed. An
            // unparsable number such as "12x" also gives def, through the catch.
            return Utils.isEmptyString(value) ? def : Integer.parseInt(value.trim());
        }
        catch (Exception ex)
        {
            return def;
        }
    }

    public String get(String key, String def)
    {
        // Missing keys give def; the overridden get in inherit checks preferences first.
        return Optional.ofNullable(data.get(key)).orElse(def);
    }

    public char getChar(String key, char def)
    {
        try
        {
            final String value = get(key, null);
            // Returns the first character untrimmed, so " x" yields a space.
            return Utils.isEmptyString(value) ? def : value.charAt(0);
        }
        catch (Exception ex)
        {
            return def;
        }
    }

    /**
     * Live view of the concurrent map; iterating it does not fail if the map changes, and the
     * prefix methods below depend on this method, so inherit's override changes what they see.
     */
    public Set<Entry<String, String>> entrySet()
    {
        return data.entrySet();
    }

    /**
     * Выделение подмножества настроечных переменных с префиксом {@code prefix},
     * сгруппированных по числовому индексу, следующему за префиксом.
     */
    public SortedMap<Integer, ParameterMap> subIndexed(final String prefix)
    {
        final SortedMap<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
        {
            final Map<Integer, Map<String, String>> resultMap = new HashMap<Integer, Map<String, String>>();

            for( final Entry<String, String> e : entrySet() )
            {
                final String paramKey = e.getKey();
                if( paramKey.startsWith(prefix) )
                {
                    final String suffix = paramKey.substring(prefix.length(), paramKey.length());
                    // With prefix "line.", key "line.3.name" has suffix "3.name", giving index 3
                    // and subkey "name". Key "line.3" has no dot after the index and is stored
                    // under the empty subkey.
                    final String[] pref = patternDot.split(suffix, 2);

                    final Integer id = Utils.parseInt(pref[0]);

                    Map<String, String> map = resultMap.get(id);
                    if( map == null )
                    {
                        resultMap.put(id, map = new HashMap<String, String>());
                        // One DefaultParameterMap is created per index, on its first key, wrapping
                        // the map that later keys of that index fill.
                        result.put(id, new DefaultParameterMap(map));
                    }

                    if( pref.length == 2 )
                    {
                        map.put(pref[1], e.getValue());
                    }
                    else
                    {
                        // ключ без подключа
                        map.put("", e.getValue());
                    }
                }
            }
        }

        return result;
    }

    public ParameterMap sub(final String prefix)
    {
        final Map<String, String> result = new HashMap<String, String>();

        for( final Entry<String, String> e : entrySet() )
        {
            final String paramKey = e.getKey();
            if( paramKey.startsWith(prefix) )
            {
                // Only the prefix is removed, so prefix "db." maps "db.url" to "url"; an empty
                // prefix keeps every key.
                final String suffix = paramKey.substring(prefix.length(), paramKey.length());

                result.put(suffix, e.getValue());
            }
        }

        return new DefaultParameterMap(result);
    }

    public ParameterMap filter(final String prefix)
    {
        final Map<String, String> result = new HashMap<String, String>();

        for( final Entry<String, String> e : entrySet() )
        {
            final String paramKey = e.getKey();
            if( paramKey.startsWith(prefix) )
            {
                // Unlike sub, matching keys keep their full names.
                result.put(paramKey, e.getValue());
            }
        }

        return new DefaultParameterMap(result);
    }

    public ParameterMap toParameterMap()
    {
        return new DefaultParameterMap(data);
    }

    protected void extract(final Map<String, String> data)
    {
        for( final Entry<String, String> e : entrySet() )
        {
            // Copies this setup's entries into the given map; inherit overrides this to add
            // preference entries on top.
            data.put(e.getKey(), e.getValue());
        }
    }

    public ModuleSetup inherit(final Preferences preferences)
    {
        // The wrapper's own map stays empty. Every read goes through extract or get, so wrapping
        // an already inherited setup chains the layers.
        return new ModuleSetup(moduleId)
        {
            @Override
            protected void extract(final Map<String, String> data)
            {
                // Base entries are copied before preference entries so that preferences overwrite
                // them on equal keys.
                ModuleSetup.this.extract(data);
                for( final Entry<String, String> e : preferences.entrySet() )
                    data.put(e.getKey(), e.getValue());
            }

            @Override
            public Set<Entry<String, String>> entrySet()
            {
                final Map<String, String> data = new HashMap<String, String>();
                extract(data);
                return data.entrySet();
            }

            @Override
            public ParameterMap toParameterMap()
            {
                final Map<String, String> data = new HashMap<String, String>();
                extract(data);
                return new DefaultParameterMap(data);
            }

            @Override
            public String get(final String key, final String def)
            {
                final String result = preferences.get(key, null);
                // A null from preferences means unset there, so the lookup falls back to the
                // wrapped setup and then def.
                if( result != null )
                    return result;
                return ModuleSetup.this.get(key, def);
            }
        };
    }

    public Map<String, ParameterMap> subKeyed(final String prefix)
    {
        final Map<String, ParameterMap> result = new HashMap<String, ParameterMap>();
        {
            final Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();

            for( final Entry<String, String> e : entrySet() )
            {
                final String paramKey = e.getKey();
                if( paramKey.startsWith(prefix) )
                {
                    final String suffix = paramKey.substring(prefix.length(), paramKey.length());
                    // Splits only at a dot not preceded by a backslash. With prefix "srv.", key
                    // "srv.a\.b.port" gives group "a.b" and subkey "port"; only the group name has
                    // "\." turned into ".".
                    final String[] pref = patternUnescapedDot.split(suffix, 2);

                    pref[0] = pref[0].replace("\\.", ".");//$NON-NLS-1$ //$NON-NLS-2$

                    Map<String, String> map = resultMap.get(pref[0]);
                    if( map == null )
                    {
                        resultMap.put(pref[0], map = new HashMap<String, String>());
                        result.put(pref[0], new DefaultParameterMap(map));
                    }

                    if( pref.length == 2 )
                    {
                        map.put(pref[1], e.getValue());
                    }
                    else
                    {
                        // ключ без подключа
                        map.put("", e.getValue());
                    }
                }
            }
        }

        return result;
    }

    public ParameterMap subLined(final String key, String defValue)
    {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        String str = get(key, defValue);
        if (str != null) {
            // "1:Alpha;2:Beta" gives 1=Alpha then 2=Beta in input order. A token such as "3:a:b"
            // or "4", without exactly one colon, is dropped, and a missing key with null defValue
            // gives an empty map.
            StringTokenizer st = new StringTokenizer(str, ";");//$NON-NLS-1$
            while( st.hasMoreTokens() )
            {
                String[] module_title = st.nextToken().split(":");//$NON-NLS-1$
                if (module_title.length == 2) {
                    result.put(module_title[0], module_title[1]);
                }
            }
        }
        return new DefaultParameterMap(result);
    }

    public Class<? extends ParameterMapKey> getParameterMapKeyClass()
    {
        Class<? extends ParameterMapKey> clazz = null;

        try {
            BGInstalledModule bgInstalledModule = ModuleCache.getInstance().getModule(moduleId).getInstalledModule();
            // The class is looked up as the module's server package plus
            // ".bean.enums.ModuleSetupKeys". Any failure, such as an unknown module, a missing
            // class or a class that is not a ParameterMapKey, is swallowed and yields null.
            clazz = Class.forName(bgInstalledModule.getPackageServer() + ".bean.enums.ModuleSetupKeys").asSubclass(ParameterMapKey.class);//$NON-NLS-1$
        } catch (Exception e) {
            // skip
        }

        return clazz;
    }

    public List<String[]> getIncompatibleItems()
    {
        ParameterMapKey parameterMapKey;
        String config = 
            (parameterMapKey = ServerUtils.getParameterMapKey(getParameterMapKeyClass(), "PRODUCT_INCOMPATIBLE_ITEMS")) != null 
            ? get(parameterMapKey) 
                : "true:не совместим;false:совместим";//$NON-NLS-1$

        // Items are split on ';' and then ':', so the fallback text gives two pairs: "true" with
        // its label and "false" with its label.
        String[] listItems = config.split(";");//$NON-NLS-1$
        List<String[]> items = new ArrayList<String[]>();

        for (String item : listItems) {
            items.add(item.split(":"));//$NON-NLS-1$
        }

        return items;
    }

    public String getContractStatusSuspendCodes()
    {
        // Returns null when the key class or its constant cannot be resolved, rather than a
        // default.
        return Optional.ofNullable(ServerUtils.getParameterMapKey(getParameterMapKeyClass(), "CONTRACT_STATUS_SUSPEND_CODES"))
            .map(key -> get(key)).orElse(null);
    }

    public String getContractStatusActiveCodes()
    {
        return Optional.ofNullable(ServerUtils.getParameterMapKey(getParameterMapKeyClass(), "CONTRACT_STATUS_ACTIVE_CODES"))
            .map(key -> get(key)).orElse(null);
    }

    public String getWebMenuItem(int id)
    {
        // The id is passed as a one-element string list to the key-based get together with the
        // resolved key; null results when the key cannot be resolved.
        return Optional.ofNullable(ServerUtils.getParameterMapKey(getParameterMapKeyClass(), "WEB_MENU_ITEM_K1"))
            .map(key -> get(key, Arrays.asList(String.valueOf(id)))).orElse(null);
    }
}
