/*
 * Builds the search panel for an address parameter from a street combo box, a house combo box and
 * flat and room text fields. Typed street text is split into street and city masks and searched
 * through AddressService. Choosing a street stores its id and loads that street's houses into the
 * shared houses field. Typing in the house box then filters that cached list. doFilter sends the
 * city, street, house, flat, room and selected parameter values to the result panel, while
 * getFilter builds a FilterEntityAttrAddress from the same state. Reset events from either combo
 * box clear the fields that depend on it.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

/**
 * Поиск по адресу, параметр типа address. 
 */
public class ContractFilter_Address extends ContractFilter_Default
{
    protected BGComboBoxWithSearch street = new BGComboBoxWithSearch(2);
    protected BGComboBoxWithSearch house = new BGComboBoxWithSearch(0);
    protected BGIntTextField pod_TF = new BGIntTextField();
    protected BGTextField flat_TF = new BGTextField();
    protected BGTextField room_TF = new BGTextField();

    /**
     * Ids of the chosen street and house; -1 means nothing is chosen. doFilter treats only values
     * above 0 as a choice.
     */
    protected int selectedStreetId = -1;
    protected int selectedHouseId = -1;

    /**
     * House elements from the last FilterHouse response, each with "id" and "house" attributes.
     * The field stays null until a street with a positive id is entered.
     */
    Iterable<Element> houses = null;

    /**
     * type is later passed to openPanel.doFilter and also picks the matching parameters block in
     * setParametersList.
     */
    public ContractFilter_Address(String type)
    {
        this.type = type;
        jbInit();
        // When the panel is shown, this listener puts focus on the street box.
        addComponentListener(new FocusComponentListener());
    }

    private void jbInit()
    {
        // Only action events that carry the mouse modifier count as a street choice. A typed entry
        // arrives through the "textEntered" property event instead.
        street.addActionListener(e -> {
            if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0)
                streetEntered();
        });
        // "fillText" carries the typed text and refreshes the street list. "resetAllText" clears
        // the street and house ids, the house editor, and the flat and room fields, because a
        // house or flat from a previous street no longer applies.
        street.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("fillText"))
                fillStreetList(String.valueOf(evt.getNewValue()));
            else if (evt.getPropertyName().equals("textEntered"))
                streetEntered();
            else if (evt.getPropertyName().equals("resetAllText"))
            {

                flat_TF.setText("");
                room_TF.setText("");
                selectedHouseId = -1;
                selectedStreetId = -1;
                house.resetTextFromEditor();
            }
        });

        house.addActionListener(e -> {
            if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0)
                houseEntered();
        });

        // A house reset keeps the chosen street but drops the house id and the flat and room
        // values that belong to that house.
        house.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("fillText"))
                fillHouseList(String.valueOf(evt.getNewValue()));
            else if (evt.getPropertyName().equals("textEntered"))
                houseEntered();
            else if (evt.getPropertyName().equals("resetAllText"))
            {
                selectedHouseId = -1;
                flat_TF.setText("");
                room_TF.setText("");
            }
        });

        flat_TF.setColumns(10);
        // Any key released in the flat field clears the room, because the room is tied to the
        // flat. Enter moves focus to the next component.
        flat_TF.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                room_TF.setText("");

                if (e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });

        room_TF.setColumns(10);
        room_TF.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });

        // The "*" button calls fillStreetList with an empty string. Both masks are then empty or
        // null, so streets are listed without a name filter.
        BGButton streetAllButton = new BGButton("*");
        streetAllButton.setFocusable(false);
        streetAllButton.setMargin(new Insets(2, 2, 2, 2));
        streetAllButton.addActionListener(e -> fillStreetList(""));

        JButton searchButton = new JButton("Найти");
        searchButton.setName("find");
        // The key listener lets Enter on the focused button start a search. The action listener
        // below handles clicks. Either one calls doFilter(true).
        searchButton.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (((JButton)e.getComponent()).getName().equals("find") && e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    doFilter(true);
                    return;
                }
            }
        });
        searchButton.addActionListener(e -> doFilter(true));

        /*
         * Параметры адреса
         */
        JPanel addressParams = new JPanel(new GridBagLayout());
        addressParams.setBorder(new BGTitleBorder(" Условие "));

        addressParams.add(new JLabel("Улица:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        // The street box spans columns 0–1 of row 1, and the "*" button sits in column 2 beside
        // it.
        addressParams.add(street, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        addressParams.add(streetAllButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        JPanel addressSubPanel = new JPanel(new GridBagLayout());
        addressSubPanel.add(new JLabel("Дом [дробь]:"), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        addressSubPanel.add(house, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        addressSubPanel.add(new JLabel("Квартира, офис:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        addressSubPanel.add(new JLabel("Комната, помещение:"), new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        addressSubPanel.add(flat_TF, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        addressSubPanel.add(room_TF, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        addressSubPanel.add(searchButton, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        addressParams.add(addressSubPanel, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // This strut has weighty 1, so it takes up the spare height and keeps the fields pinned to
        // the top.
        addressParams.add(Box.createVerticalStrut(1), new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        street.setEditable(true);
        house.setEditable(true);
        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        this.setLayout(new GridBagLayout());

        add(addressParams, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // paramsList has weighty 1 and gets all remaining panel height below the address block.
        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The text is split at the first '('. For example, "Lenina (Mos" gives the street mask
     * "Lenina" and the city mask "Mos". For "Lenina (" the '(' is the last character, so the city
     * mask stays null. Without a '(' the whole trimmed text is the street mask.
     */
    private void fillStreetList(String streetTitle)
    {
        String streetMask = null;
        String cityMask = null;

        int pos = streetTitle.indexOf('(');

        if (pos < 0)
        {
            streetMask = streetTitle.trim();
        }
        else
        {
            streetMask = streetTitle.substring(0, pos).trim();
            if (pos < streetTitle.length() - 1)
                cityMask = streetTitle.substring(pos + 1).trim();
        }

        street.initPopup(streetTitle);

        final String sMask = streetMask;
        final String cMask = cityMask;

        tryCall(() -> {
            AddressService service = getWebService(AddressService.class, 0);

            // Each result is shown as "title (city)", the same shape the '(' split expects. The
            // city id is stored as a string under "cityId" so that doFilter and getFilter can read
            // the city back from the selected item.
            for(Street s : service.streetSearch(0, sMask, cMask, new Page(1, 25)))
            {
                ComboBoxItem item = new ComboBoxItem(s.getId(), s.getTitle() + " (" + s.getCity().getTitle() + ")");

                item.put("cityId", String.valueOf(s.getCityId()));
                street.addItem(item);
            }
        });
    }

    private void fillHouseList(String houseTitle)
    {
        // The list is rebuilt from the cached houses on every call, so no network request happens
        // while the user types.
        house.removeAllItems();

        if (houses != null)
        {
            ComboBoxItem selected = null;

            for(Element s : houses)
            {
                String  houseItemTitle = XMLUtils.getAttribute(s, "house");

                // An item matches when its house title contains the typed text. For example, "1"
                // matches "1", "12" and "21", and the exact "1" becomes the selection.
                if (houseTitle != null && houseItemTitle != null && houseItemTitle.contains(houseTitle))
                {
                    ComboBoxItem comboBoxItem = new ComboBoxItem(Integer.valueOf(XMLUtils.getAttribute(s, "id")), houseItemTitle);

                    house.addItem(comboBoxItem);
                    if (houseItemTitle.equalsIgnoreCase(houseTitle))
                        selected = comboBoxItem;
                }
            }

            if (selected != null)
            {
                house.setSelectedItem(selected);
            }
            else
            {
                // If there is no exact match, the typed text is inserted first with id 0 and
                // selected. A house that is not in the directory can still be searched by its
                // text.
                house.insertItemAt(new ComboBoxItem(0, houseTitle), 0);
                house.setSelectedIndex(0);
            }
        }
        else
        {
            // If no street's houses are loaded, the typed text is the only item.
            house.addItem(new ComboBoxItem(0, houseTitle));
            house.setSelectedIndex(0);
        }
    }

    private void streetEntered()
    {
        // Houses load only for a positive street id. Otherwise the houses field keeps whatever it
        // held before.
        tryCall(() -> {
            selectedStreetId = Utils.parseInt(street.getSelectedId());

            if (selectedStreetId > 0)
                fillListByHouses(selectedStreetId);
        });
    }

    private void houseEntered()
    {
        // An empty selected id gives -1. Any other value is parsed, so the free-text item's id 0
        // leaves selectedHouseId at 0, and doFilter then falls back to the house text.
        if (!house.getSelectedId().equals(""))
            selectedHouseId = Integer.valueOf(house.getSelectedId());
        else
            selectedHouseId = -1;
    }

    private void fillListByHouses(int streetId) throws Exception
    {
        if (streetId > 0)
        {
            // The request asks the admin module for the houses of one street. Its XML reply is
            // read as "data/list/item".
            Request request = new Request()
                    .setModule("admin")
                    .setAction("FilterHouse")
                    .setAttribute("street", streetId);

            Document doc = getDocument(request);

            houses = XMLUtils.selectElements(doc, "data/list/item");
        }
        else
        {
            houses = null;
        }
    }

    @Override
    public void doFilter(boolean new_page)
    {
        HashMap<String, Object> params = new HashMap<>();

        params.put("parameters", paramsList.getListValues());

        // A street item is required. Without one the user sees an error and no search runs.
        ComboBoxItem comboBoxItem = (ComboBoxItem)street.getSelectedItem();

        if (comboBoxItem == null)
        {
            ClientUtils.showErrorMessageDialog("Необходимо указать улицу");
            return;
        }

        int cityId = Utils.parseInt((String)comboBoxItem.get("cityId"), 0);

        // The search stops silently unless there is a positive street id or city id.
        if (!(selectedStreetId > 0 || cityId > 0))
            return;

        params.put("city", cityId);
        params.put("street", selectedStreetId);

        // A known house id is sent as "houseId". Otherwise the box text is split by AddressUtil
        // into house number and fraction, so "12/3"-style input reaches the search as two values.
        if (selectedHouseId > 0)
        {
            params.put("houseId", selectedHouseId);
        }
        else
        {
            Object houseItem = house.getSelectedItem();
            if (houseItem != null)
            {
                params.put("house", AddressUtil.getHouse(houseItem.toString()));
                params.put("frac", AddressUtil.getHouseFrac(houseItem.toString()));
            }
        }

        // Flat and room are sent as raw text, even when empty.
        params.put("flat", flat_TF.getText());
        params.put("room", room_TF.getText());

        openPanel.doFilter(params, type, new_page);
    }

    @Override
    public FilterEntityAttrAddress getFilter()
    {
        ComboBoxItem streetItem = (ComboBoxItem)street.getSelectedItem();

        // There is no filter without a street item or a positive city id.
        if (streetItem == null)
            return null;

        int cityId = Utils.parseInt((String)streetItem.get("cityId"), 0);

        ComboBoxItem houseItem = (ComboBoxItem)house.getSelectedItem();
        // houseId is the selected item's object parsed as an int, with 0 for the free-text item or
        // a missing item.
        int houseId = Utils.parseInt(Optional.ofNullable(houseItem).map(a -> String.valueOf(a.getObject())).orElse(null), 0);

        if (!(cityId > 0))
            return null;

        // Parameter ids are the selected ones. If none are selected, every id in the list is used.
        // For example, with 3 listed and 0 selected, all 3 go into the filter.
        List<Integer> list = Optional.ofNullable(paramsList.getListIds()).filter(a -> !a.isEmpty())
                .orElse(Utils.toIdList(paramsList.getList().getData()));

        return new FilterEntityAttrAddress(new HashSet<>(list), cityId, selectedStreetId, houseId, AddressUtil.getHouse(house.getSelectedItem() != null ? ((ComboBoxItem)house.getSelectedItem()).toString() : ""),
                AddressUtil.getHouseFrac(house.getSelectedItem() != null ? ((ComboBoxItem)house.getSelectedItem()).toString() : ""), pod_TF.getValue(), flat_TF.getText(), room_TF.getText());
    }

    @Override
    public void setParametersList(Element el)
    {
        // Only the list is built, from the parameters block whose "pt" equals type. No combo box
        // is built.
        setParameters(el, String.valueOf(type), true, false);
    }

    class FocusComponentListener implements ComponentListener
    {
        @Override
        public void componentResized(ComponentEvent e)
        {
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            street.requestFocus(true);
        }

        @Override
        public void componentHidden(ComponentEvent e)
        {
        }
    }
}
