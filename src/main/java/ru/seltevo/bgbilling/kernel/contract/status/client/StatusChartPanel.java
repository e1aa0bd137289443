/*
 * Draws a calendar grid of a contract's status periods, one row per month going back from the
 * current month and one column per day, each day cell filled with the color of the status covering
 * it. setData parses the periods from table rows, works out how many months to show, then triggers
 * a relayout and repaint; paint walks the months from the current one back to the month where the
 * last parsed period starts. A mouse click maps the point back to a day, remembers it for the
 * highlight and fires a "selectDate" property change carrying the matching StatusData, or null
 * when no period covers that day.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.common.Utils;

public class StatusChartPanel extends JLabel {

    private Map<Integer, Color> statusColorMap;

    private LocalDate selectDate = null;
    private int monthCount = 1;
    private int padX = 10, padY = 10;
    private int rowH = 20, colW = 30;
    private int monthW = 130;
    private int dayH = 25;
    /**
     * Grid width: 2*10 + 130 + 31*30 = 1080 pixels, room for the month label column and 31 day
     * columns.
     */
    private int areaW = 2*padX + monthW + 31*colW;

    private List<StatusData> statusDatas = new ArrayList<>();

    /**
     * First day of the current month at construction; it is the top row and the reference for both
     * click lookup and painting. from is reused in paint as the month cursor, and to holds the
     * start of the earliest period.
     */
    private LocalDate now = LocalDate.now().withDayOfMonth(1);
    private LocalDate from = now;
    private LocalDate to = now;

    public StatusChartPanel( ) {
        setOpaque(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                calculateDay(e.getPoint());
            }
        });
    }

    // rows go back month by month from the current one, columns are days of the month
    private void calculateDay(Point point) {
        // Subtracts the top padding and the day-number header, then floors to a row index: at y =
        // 60, 60 - 10 - 25 = 25 gives row 1, the previous month.
        int row = point.y - padY - dayH;
        row = (row - row % rowH) / rowH;
        if (row < 0) {
            return;
        }
        int day = point.x - padX - monthW;
        if (day < 1) {
            return;
        }
        // Converts the offset past the month label column to a 1-based day: at x = 200, 200 - 140
        // = 60 gives 60 / 30 + 1 = 3.
        day = (day - day % colW) / colW + 1;
        if (!statusDatas.isEmpty()) {
            LocalDate date = now.minusMonths(row);
            // Columns past the month's last day, such as 31 in a 30-day month, are ignored.
            if (date.lengthOfMonth() >= day) {
                selectDate = date.withDayOfMonth(day);
                // When periods overlap, the first matching one in list order wins, the same rule
                // paint uses for colors.
                StatusData statusData = statusDatas.stream()
                        .filter(item -> !selectDate.isBefore(item.from) && !selectDate.isAfter(item.to))
                        .findFirst()
                        .orElse(null);
                // With a null old value the event is delivered on each click, even for a repeated
                // day.
                firePropertyChange( "selectDate", null, statusData);
                repaint();
            }
        }
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(areaW, monthCount*rowH + dayH + 2*padY);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Height grows with monthCount: with 3 months, 3*20 + 25 + 2*10 = 105.
        return new Dimension(Math.max(dim.width, areaW), Math.max(dim.height, monthCount*rowH + dayH + 2*padY));
    }

    public void setData(List<BGUTableRowData> data, final Map<Integer, Color> statusColorMap) {
        this.statusColorMap = statusColorMap;
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        statusDatas = data.stream()
                .map(row -> {
                    // Expects "period" as two day.month.year dates joined by "-"; limit -1 keeps
                    // an empty end part, and text that does not split into exactly two parts is
                    // skipped.
                    String[] period = row.optValue("period").orElse("").split("-", -1);
                    if (period != null && period.length == 2) {
                        StatusData statusData = new StatusData();

                        statusData.from = LocalDate.parse(period[0], dateFormat);
                        // An end shorter than ten characters, such as an empty one, is treated as
                        // an open period ending today; a start that does not match the pattern
                        // makes LocalDate.parse throw.
                        statusData.to = period[1].length() < 10 ? LocalDate.now() : LocalDate.parse(period[1], dateFormat);
                        statusData.status = Utils.parseInt(row.optValue("statusId").orElse("0"));
                        statusData.statusTitle = row.optValue("status").orElse("?");
                        statusData.comment = row.optValue("comment").orElse("");
                        return statusData;
                    }
                    return null;
                }).filter(item -> item != null).toList();
        // The earliest month shown comes from the last parsed period's start, so the rows are
        // taken as ordered with the oldest last.
        to = statusDatas.isEmpty() ? now : statusDatas.getLast().from;
        // Adds 2 to the whole months between that start and the current month's first day: a start
        // on the 10th two months back is one whole month earlier, giving 3 rows.
        monthCount = (int) ChronoUnit.MONTHS.between(to, now) + 2;
        revalidate();
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        Color bgColor = Color.WHITE;
        Dimension dim = getPreferredSize();
        // Clears and whitens the whole grid area before drawing.
        g.clearRect(0, 0, dim.width, monthCount*rowH + dayH + 2*padY);
        g.setColor(bgColor);
        g.fillRect(0, 0, dim.width, monthCount*rowH + dayH + 2*padY);

        g.setColor(Color.BLACK);
        g.setFont( getFont().deriveFont(Font.BOLD));

        // "LLLL yyyy" prints the stand-alone month name and the year in the default locale.
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("LLLL yyyy");

        int y = padY + dayH;
        for (int d = 1; d < 32; ++d) {
            // Day numbers are zero-padded and centered in each column, drawn 4 pixels above the
            // first month row.
            String strDay = d < 10 ? "0" + d : "" + d;
            int strW = g.getFontMetrics().charsWidth(strDay.toCharArray(),0,strDay.length());
            g.drawString(strDay, padX + monthW + (d-1)*colW + (colW - strW)/2, y - 4);
        }
        y += rowH;

        int selectedX = -1, selectedY = -1;
        from = now;
        // Painting stops after the month that contains to: with to two months back, the rows are
        // the current month and the two before it.
        LocalDate stop = to.minusMonths(1).withDayOfMonth(1);
        while (from.isAfter(stop)) {
            String monthYear = dateFormat.format(from);
            int strW = g.getFontMetrics().charsWidth(monthYear.toCharArray(),0,monthYear.length());
            g.setColor(Color.BLACK);
            g.drawString(monthYear, padX + (monthW - strW)/2, y - 4);

            for (int d = 0; d < from.lengthOfMonth(); ++d) {
                LocalDate date = from.withDayOfMonth(d+1);
                int status = statusDatas.stream()
                        .filter( item -> !date.isBefore(item.from) && !date.isAfter(item.to))
                        .findFirst()
                        .map(item -> item.status)
                        .orElse(-1);
                // Days with no covering period stay white.
                g.setColor(status > -1 ? statusColorMap.get(status) : bgColor);
                g.fillRect(padX + monthW + d*colW, y - rowH, colW, rowH);
                g.setColor(Color.BLACK);
                g.drawRect(padX + monthW + d*colW, y - rowH, colW, rowH);
                if (selectDate != null && date.isEqual(selectDate)) {
                    selectedX = padX + monthW + d*colW;
                    selectedY = y - rowH;
                }
            }
            y += rowH;
            from = from.minusMonths(1);
        }
        // Every drawn cell starts at x = padX + monthW or more, so a positive x means the selected
        // day was painted; it gets a 3-pixel outline and the previous stroke is restored.
        if (selectedX > 0) {
            Graphics2D g2 = (Graphics2D)g;
            Stroke stroke = g2.getStroke();
            g2.setStroke(new BasicStroke(3));
            g2.drawRect(selectedX - 1, selectedY - 1, colW + 2, rowH + 2);
            g2.setStroke(stroke);
        }
    }

    /**
     * One parsed status period; both from and to count as covered when matching a day.
     */
    public static class StatusData {
        public LocalDate from;
        public LocalDate to;
        public int status;
        public String statusTitle;
        public String comment;
    }
}
