/*
 * Local event that asks handlers to perform an action with the given id on a contract under module
 * 0. Handlers write text output into a shared report buffer. getParams exposes the attached
 * servlet request's parameters as a ParameterMap plus a remoteAddr entry. setRequest must come
 * before the first getParams; otherwise getParams returns null unless params was set directly.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.common.Utils;

@XmlRootElement
public class AdditionalActionEvent extends LocalEvent {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(AdditionalActionEvent.class);

    private int actionId;
    /**
     * Both constructors create it, so addReport never meets a null buffer; getReport returns
     * everything appended so far, in order.
     */
    private StringBuilder report;
    private HttpServletRequest request;
    private ParameterMap params;

    @SuppressWarnings("unused")
    protected AdditionalActionEvent() {
        report = new StringBuilder();
    }

    public AdditionalActionEvent(int contractId, int actionId, int userId) {
        super(0, contractId, userId);
        this.report = new StringBuilder();
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public void addReport(String value) {
        report.append(value);
    }

    public String getReport() {
        return report.toString();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Built only once: a later setRequest does not rebuild an already cached map.
     */
    public ParameterMap getParams() {
        if (params == null && request != null) {

            params = new ParameterMap() {
                @Override
                public String get(String key, String def) {
                    String result = request.getParameter(key);
                    // Blank values count as absent, so "?a=" with def "x" returns "x".
                    if (Utils.isBlankString(result)) {
                        return def;
                    }
                    return result;
                }

                @Override
                public Set<Map.Entry<String, String>> entrySet() {
                    // Parameters with a null or empty value array are dropped, and multi-valued
                    // ones keep only their first value, so a=[1,2] becomes a=1.
                    return request.getParameterMap().entrySet().stream().filter(a -> a.getValue() != null && a.getValue().length > 0)
                            .map(a -> new AbstractMap.SimpleEntry<>(a.getKey(), a.getValue()[0]))
                            .collect(Collectors.toSet());
                }
            };

            Map<String, String> add = new HashMap<>();
            // Client IP is worked out by ServletUtils from the request headers and server setup,
            // not taken straight from the request.
            add.put("remoteAddr", ServletUtils.getIpFromHeader(request, Setup.getSetup()));

            // Joins the request view with the one-entry remoteAddr map; the result replaces params
            // and is cached.
            params = params.inherit(new ParameterMap.DefaultParameterMap(add));
        }
        return params;
    }

    public void setParams(ParameterMap params) {
        this.params = params;
    }
}
