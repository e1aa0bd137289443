/*
 * Provides the shared base for parameter search panels: the parameter type, the result panel, a
 * parameter list and a parameter combo box. Subclasses pass parameter XML to setParameters, which
 * finds the block for a given "pt" and fills the list, the combo box or both. Subclasses implement
 * setParametersList and doFilter, and override getFilter and resetAction when they have a
 * condition to report or reset.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Базовый класс панелей поиска по параметрам.
 * Установка параметров.
 */
public abstract class ContractFilter_Default extends BGPanel
{
    // Тип параметра
    protected String type = null;
    // Панель результатов поиска
    protected ContractOpen openPanel;
    // Список параметров
    protected BGControlPanelListSelect paramsList = new BGControlPanelListSelect();
    // Комбо-бокс с параметрами
    protected BGComboBox<ComboBoxItem> paramsCombo = new BGComboBox<ComboBoxItem>();

    /**
     * Subclass doFilter methods call openPanel.doFilter, so this must be set before any search
     * runs.
     */
    public void setOpenPanel(ContractOpen openPanel)
    {
        this.openPanel = openPanel;
    }

    /**
     * Установка параметров.
     */
    protected void setParameters(Element params, String paramType, boolean buildList, boolean buildCombo)
    {
        // This scans all "parameters" elements at any depth and uses the first one whose "pt"
        // equals paramType. If none matches, the list and combo box are left unchanged.
        NodeList list = params.getElementsByTagName("parameters");

        for(int index = 0; index < list.getLength(); index++)
        {
            Element parameters = (Element) list.item(index);
            String pt = XMLUtils.getAttribute(parameters, "pt", null);

            if (pt != null && paramType.equals(pt))
            {
                setParameters(parameters, buildList, buildCombo);
                break;
            }
        }
    }
    
    /**
     * Установка списка параметров и комбобокса с параметрами.
     */
    protected void setParameters(Element parameters, boolean buildList, boolean buildCombo)
    {
        // The two flags work independently. Address and Date build only the list.
        if (buildList)
            buildList(paramsList.getList(), parameters);
        
        if (buildCombo)
            paramsCombo.setModel(ClientUtils.buildComboBox(parameters, ""));
    }

    /**
     * Построение списка.
     */
    protected void buildList(BGUList<BGUListItem> list, Element element)
    {
        // Each child element becomes an item with id from "id" (default 0) and title from "title"
        // (null if absent). A null or childless element sets an empty list and replaces the
        // earlier data.
        List<BGUListItem> listItems = new ArrayList<BGUListItem>();

        if (element != null && element.hasChildNodes())
        {
            for(Element item : XMLUtils.elements(element.getChildNodes()))
            {
                BGUListItem listItem = new BGUListItem()
                        .setId(Utils.parseInt(XMLUtils.getAttribute(item, "id", "0")))
                        .setTitle(XMLUtils.getAttribute(item, "title", null));
                listItems.add(listItem);
            }
        }
        list.setData(listItems);
    }

    /**
     * Сброс условий.
     */
    public void resetAction() {};

    /**
     * Заполнение условий поиска для параметров выбранного типа.
     * @param el параметры
     */
    public abstract void setParametersList(Element el);

    /**
     * Поиск.
     */
    public abstract void doFilter(boolean new_page);

    /**
     * Получение фильтра.
     */
    public FilterEntityAttr getFilter()
    {
        // null means the panel contributes no condition. Address and Date override this.
        return null;
    }
}
