/*
 * Swing dialog for entering a new house into the address directory and, once it is saved,
 * selecting it in the contract address editor it was opened from. The left column holds city,
 * street, area and quarter combo boxes, and the right column holds the house number with fraction,
 * postal index, flat count and comment. Choosing a city reloads the street, area and quarter lists
 * filtered to that city, and choosing a street asks the address service for a postal index. On
 * apply the form is validated and copied into the House bean, the bean is sent to the service, and
 * the returned id is passed back to the editor.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

public class AddressHouseAddNewDialog extends BGEditorDialog<House> {
    private final ClientContext context;

    private final BGUComboBox<IdTitle> city = new BGUComboBox<>();
    private final BGUComboBox<IdTitle> street = new BGUComboBox<>();
    private final BGUComboBox<IdTitle> area = new BGUComboBox<>();
    private final BGUComboBox<IdTitle> quarter = new BGUComboBox<>();
    private final JTextField house = new JTextField(20);
    private final BGIntTextField postIndex = new BGIntTextField();
    private final BGIntTextField flatAmount = new BGIntTextField();
    private final BGTextArea comment = new BGTextArea(3, 20);
    /**
     * Editor that receives the id of the newly saved house so it can select it.
     */
    private final ContractParamAddressEditorDialog addressEditorDialog;

    public AddressHouseAddNewDialog(String title, ContractParamAddressEditorDialog addressEditorDialog,
            ClientContext context) {
        // Starts from an empty House, so the initial city and flat count shown by doDialogPanel
        // come from this fresh bean.
        super(title, new House());

        this.context = context;
        this.addressEditorDialog = addressEditorDialog;
    }

    public void doDialogPanel() {
        // Left and right columns share row 0 and both fill the full height; the left one is sized
        // to 500 by 200.
        panel.add(BGSwingUtilites.setDimension(getLeftPanel(), 500, 200), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        panel.add(getRightPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

        // The city list always starts with a placeholder of id 0, which checkAddress treats as no
        // choice; the initial selection is the entry matching the bean's city id, or the
        // placeholder when the bean has no city.
        tryCall(() -> {
            List<IdTitle> cityList = new ArrayList<>();
            cityList.add(new IdTitle(0, "=== не выбран ==="));
            cityList.addAll(context.getDirectory(City.class, 0).directoryItems().stream().map(IdTitle::toIdTitle).toList());
            city.setData(cityList);
            // The city listener is registered before the initial selection is applied, and the
            // street, area and quarter lists are filled only by that listener.
            city.addActionListener(e -> setAddressToEditor());
            city.setSelectedItem(cityList.stream().filter(a -> data.getCity() != null && a.getId() == data.getCity().getId()).findFirst().orElse(cityList.get(0)));
        });
        flatAmount.setText(String.valueOf(data.getAmount()));

        // Changing the street triggers a postal index lookup, which overwrites any index typed so
        // far.
        street.addActionListener(e -> setIndex());
    }

    private JPanel getLeftPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        // city label
        panel.add(new JLabel("Город"), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // city area
        panel.add(city, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        // street label
        panel.add(new JLabel("Улица"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // street area
        panel.add(street, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        // area label
        panel.add(new JLabel("Район (опционально)"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // area area
        panel.add(area, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        // quarter label
        panel.add(new JLabel("Квартал (опционально)"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // quarter area
        panel.add(quarter, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getRightPanel() {
        comment.setOpaque(true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getSubRightPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // comment label
        panel.add(new JLabel("Комментарий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // comment area
        panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * The house field spans both columns on rows 0 and 1; postal index and flat count sit side by
     * side on rows 2 and 3, and only the index column takes extra width.
     */
    private JPanel getSubRightPanel() {
        house.setHorizontalAlignment(SwingConstants.CENTER);
        postIndex.setColumns(6);
        postIndex.setHorizontalAlignment(SwingConstants.CENTER);
        flatAmount.setColumns(3);

        JPanel panel = new JPanel(new GridBagLayout());

        // house label
        panel.add(new JLabel("Дом/Дробь"), new GridBagConstraints(0,0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // house area
        panel.add(house, new GridBagConstraints(0,1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        // post index label
        panel.add(new JLabel("Почтовый индекс"), new GridBagConstraints(0,2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // post index area
        panel.add(postIndex, new GridBagConstraints(0,3, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        // flat amount label
        panel.add(new JLabel("Количество квартир"), new GridBagConstraints(1,2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));

        // flat amount area
        panel.add(flatAmount, new GridBagConstraints(1,3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 0), 0, 0));

        return panel;
    }

    @Override
    public boolean doApply() throws Exception {

        // Validation runs first, and on failure false is returned before the bean or the server is
        // changed.
        if (!checkAddress())
            return false;

        // The typed text is split into a number and a fraction; element 0 is used as the Integer
        // house number and element 1 as the fraction string.
        Object[] houseAndFrac = House.getHouseAndFrac(house.getText());
        data.setCityId(city.getSelectedItem().getId());
        data.setStreetId(street.getSelectedItem().getId());
        // Area and quarter are optional, so their placeholder id 0 is stored as it is.
        data.setAreaId(area.getSelectedItem().getId());
        data.setQuarterId(quarter.getSelectedItem().getId());
        data.setHouse((Integer) houseAndFrac[0]);
        data.setFrac((String) houseAndFrac[1]);
        data.setPostIndex(postIndex.getText());
        data.setAmount(Utils.parseInt(flatAmount.getText().trim()));
        data.setComment(comment.getText().trim());
        // The service returns the house id; only a positive id is passed to the address editor for
        // selection.
        data.setId(context.getWebService(AddressService.class, 0).houseUpdate(data));

        if (data.getId() > 0) {
            addressEditorDialog.setSelectedHouse(data.getId());
        }

        return true;
    }

    /**
     * Drops the bean, so a cancelled dialog leaves no House in data.
     */
    public void doCancel() {
        data = null;
    }

    /**
     * Rebuilds the street, area and quarter lists for the selected city: each list gets the id 0
     * placeholder first, then only directory items whose city id equals the selected one; for city
     * 5, a street belonging to city 7 is left out.
     */
    private void setAddressToEditor() {
        int cityId = city.getSelectedItem().getId();

        tryCall(() -> {
            IdTitle noSelectItem = new IdTitle(0, "=== не выбран ===");

            List<IdTitle> items = new ArrayList<>();

            List<Street> streets = context.getDirectory(Street.class, 0).directoryItems();
            items.add(noSelectItem);
            items.addAll(streets.stream().filter(a -> a.getCity().getId() == cityId).map(IdTitle::toIdTitle).toList());
            street.setData(items);

            items = new ArrayList<>();
            List<Area> areas = context.getDirectory(Area.class, 0).directoryItems();
            items.add(noSelectItem);
            items.addAll(areas.stream().filter(a -> a.getCity().getId() == cityId).map(IdTitle::toIdTitle).toList());
            area.setData(items);

            items = new ArrayList<>();
            List<Quarter> quarters = context.getDirectory(Quarter.class, 0).directoryItems();
            items.add(noSelectItem);
            items.addAll(quarters.stream().filter(a -> a.getCity().getId() == cityId).map(IdTitle::toIdTitle).toList());
            quarter.setData(items);
        });
    }

    /**
     * Asks the address service for the postal index of the selected street and the trimmed house
     * text; nothing is requested while the selection is not an IdTitle.
     */
    private void setIndex() {

        tryCall(() -> {
            Object item = street.getSelectedItem();
            if (item instanceof IdTitle) {
                int streetId = item != null ? ((IdTitle) item).getId() : -1;
                postIndex.setText(context.getWebService(AddressService.class, 0)
                        .houseIndexGet(streetId, house.getText().trim(), 0, null));
            }
        });
    }

    /**
     * Checks the required fields in order and shows one error for the first failure: a real city,
     * a real street, a non-blank house and a non-blank flat count. Area, quarter, postal index and
     * comment are not checked.
     */
    public boolean checkAddress() {

        if (city.getSelectedItem().getId() == 0) {
            ClientUtils.showErrorMessageDialog("Не выбран город");
            return false;
        }
        if (street.getSelectedItem().getId() == 0) {
            ClientUtils.showErrorMessageDialog("Не выбрана улица");
            return false;
        }
        if ("".equals(house.getText().trim())) {
            ClientUtils.showErrorMessageDialog("Не введено обязательное поле: дом");
            return false;
        }
        if ("".equals(flatAmount.getText().trim())) {
            ClientUtils.showErrorMessageDialog("Не введено обязательное поле: количество");
            return false;
        }
        return true;
    }
}
