package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.StringReader;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Запись изменений в шаблоне договора.<br>
 * [in] pid - номер шаблона<br>
 * [in] title - название шаблона<br>
 * [in] mode - режим ("1" - 1, иначе 0)<br>
 * [in] limit - лимит<br>
 * [in] limitMode = on - режим лимита<br>
 * [in] parameter - id группы параметров<br>
 * [in] hidden - скрытый шаблон<br>
 * [in] dtl - дней жизни договора<br>
 * [in] name_pattern_id - шаблон названия<br>
 * [in] title_pattern_id - шаблон номера<br>
 * [in] status - тип договора<br>
 * [in] objects - список ид объектов<br>
 * [in] tariff - список тарифных планов<br>
 * [in] tgid - список ид групп тарифов<br>
 * [in] script - список скриптов<br>
 * [in] modules, plugins - дополнительные данные (XML)<br>
 *
 */
public class ActionUpdateContractPattern extends ActionBase {
    /**
     * Builds a ContractPattern from request parameters and saves it under pid; the modules and
     * plugins XML become its data.
     */
    @Override
    public void doAction() throws Exception {
        String title = getParameter("title");
        String mode = getParameter("mode");
        String tariff = getParameter("tariff");

        int parameter = getIntParameter("parameter", -1);

        String modules = getParameter("modules", null);
        Document data = modules == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(modules)));

        String dataPlugins = getParameter("plugins", null);

        Document pluginsDoc = dataPlugins == null ? null : XMLUtils.parseDocument(new InputSource(new StringReader(dataPlugins)));

        if (data == null) {
            data = XMLUtils.parseDocument(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data/>")));
        }

        // The plugins element is appended into the modules document, or into the empty data
        // document when modules is absent.
        if (pluginsDoc != null) {
            Element plugins = XMLUtils.getElement(pluginsDoc, "plugins");
            data.getDocumentElement().appendChild(data.importNode(plugins, true));
        }

        // title, mode, tariff and parameter are required; any of them missing aborts the save
        // before anything is written.
        if (title == null || mode == null || tariff == null || parameter < 0) {
            throw new BGIllegalArgumentException();
        }

        Element dataElement = data.getDocumentElement();

        // web_menu_id is copied into the data root as the attribute webMenuId.
        dataElement.setAttribute("webMenuId", getParameter("web_menu_id"));

        // contractLabels is written as item children carrying id attributes. For example, "4,7"
        // produces two items.
        Element contractLabels = XMLUtils.createElement(dataElement, "contractLabels");

        for (Integer contractLabelId : Utils.toIntegerList(getParameter("contractLabels"))) {
            Element item = XMLUtils.createElement(contractLabels, "item");
            item.setAttribute("id", contractLabelId.toString());
        }

        ContractPattern pattern = new ContractPattern()
                .setClosesumma(getBigDecimalParameter("limit", BigDecimal.ZERO))
                .setLimitMode("on".equals(getParameter("limitMode")) ? "on" : "off")
                .setMode(mode.equals("1") ? 1 : 0)
                .setFc(getIntParameter("face", 0))
                .setTitle(title)
                .setParamsGroupId(parameter)
                .setDaysToLive(getIntParameter("dtl", 0))
                .setNamePatternId(getIntParameter("name_pattern_id", 0))
                .setHidden(getBooleanParameter("hidden", false))
                .setData(data)
                .setPatternId(getIntParameter("title_pattern_id", 0))
                .setStatus(getIntParameter("status", 0))
                .setObjectString(getParameter("objects"))
                .setDomainId(getIntParameter("domainId", 0))
                .setTariffPlanList(Utils.toList(tariff))
                .setTariffGroupList(Utils.toIntegerList(getParameter("tgid")))
                .setScriptList(Utils.toIntegerList(getParameter("script")))
                .setPatternMode(getParameter("patternMode"))
                .setMasterHandlerClass(getParameter("masterHandlerClass"))
                .setMasterTariffMode(getParameter("masterTariffMode"))
                .setMasterRequiredParameterIds(Utils.toIntegerSet(getParameter("masterRequiredParameterIds")))
                .setMasterOptionalParameterIds(Utils.toIntegerSet(getParameter("masterOptionalParameterIds")));

        new ContractPatternDao(con).updateContractPattern(getIntParameter("pid", -1), pattern);
    }
}
