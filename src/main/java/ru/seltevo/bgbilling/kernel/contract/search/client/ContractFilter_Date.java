/*
 * Builds the search panel for date parameters, made of a from/to period panel and a parameter
 * list. With filter false it adds reset and ">>>" buttons wired to resetAction and doFilter. With
 * filter true the buttons are neither added nor wired, and values are read through getFilter or
 * putParams. Parameters come either from a given element, using the block with pt "c5", or from a
 * direct ContractParameters request with type 5. doFilter passes the date strings and parameter
 * values to the result panel.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;

/**
 * Поиск по дате, параметр типа date.
 */
public class ContractFilter_Date extends ContractFilter_Default
{
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
    private JButton resetButton = new JButton("X");
    private JButton okButton = new JButton(">>>");
    private boolean filter;

    /**
     * The default form is the standalone panel with reset and search buttons.
     */
    public ContractFilter_Date()
    {
        this(false);
    }

    public ContractFilter_Date(boolean filter)
    {
        // filter must be set before jbInit, because jbInit decides from it whether the button row
        // is laid out.
        this.filter = filter;
        jbInit();
        if(!filter)
        {
            okButton.addActionListener(e -> doFilter(true));
            resetButton.addActionListener(e -> resetAction());
        }
    }

    private void jbInit()
    {
        JPanel topPanel = new JPanel(new GridBagLayout());

        if(!filter)
        {
            JPanel okCancelPanel = new JPanel();

            okCancelPanel.setLayout(new GridBagLayout());
            // A strut with weightx 1 pushes the reset and search buttons to the right edge.
            okCancelPanel.add(Box.createHorizontalStrut(1),
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));

            okCancelPanel.add(resetButton,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));

            okCancelPanel.add(okButton,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(0, 5, 0, 5), 0, 0));

            // The button row goes in row 1, below the period panel in row 0, across 4 columns.
            topPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        }

        topPanel.setBorder(new BGTitleBorder(" Диапазон "));
        topPanel.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        this.setLayout(new GridBagLayout());

        this.add(topPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setParametersList(Element el)
    {
        setParameters(el, "c5", true, false);
    }

    public void setParametersList()
    {
        Request req = new Request()
                        .setModule("admin")
                        .setAction("ContractParameters")
                        .setAttribute("type", "5");

        // This loads type-5 parameters directly. On a good status the "//table/data" element is
        // passed straight to setParameters, with no "pt" lookup.
        Document doc = getDocument(req);

        if (ClientUtils.checkStatus(doc))
            tryCall(() -> {
                setParameters(XMLUtils.selectElement(doc, "//table/data"), true, false);
            });
    }

    public void setData()
    {
        resetAction();
    }

    @Override
    public void resetAction()
    {
        // Clearing both calendars leaves the period empty, so getFilter returns null until a date
        // is set again.
        periodPanel.setDateCalendar1(null);
        periodPanel.setDateCalendar2(null);
    }

    @Override
    public void doFilter(boolean new_page)
    {
        doFilter("c5", new_page);
    }

    /**
     * The type is a parameter so callers can send other than "c5". Both date strings are sent as
     * the period panel formats them.
     */
    protected void doFilter(String type, boolean new_page)
    {
        Map<String, Object> params = new HashMap<>();

        params.put("date1", periodPanel.getDateString1());
        params.put("date2", periodPanel.getDateString2());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, type, new_page);
    }

    @Override
    public FilterEntityAttr getFilter()
    {
        List<Integer> list = Optional.ofNullable(paramsList.getListIds()).filter(a -> !a.isEmpty())
                .orElse(Utils.toIdList(paramsList.getList().getData()));

        // null is returned when there are no parameter ids or when both dates are null. One bound
        // alone is enough and gives an open-ended range.
        if (list.isEmpty() || !(periodPanel.getDateFrom() != null || periodPanel.getDateTo() != null))
            return null;

        return new FilterEntityAttrDate(new HashSet<>(list),
                periodPanel.getDateFrom(), periodPanel.getDateTo());
    }

    /**
     * This writes into the caller's map instead of calling openPanel. The prefixed keys do not
     * clash with another filter's "date1", "date2" or "parameters".
     */
    public void putParams(Map<String, Object> params)
    {
        params.put("dateParameter_date1", periodPanel.getDateString1());
        params.put("dateParameter_date2", periodPanel.getDateString2());
        params.put("dateParameter_parameters", paramsList.getListValues());
    }
}
