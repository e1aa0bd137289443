/*
 * Parses a time-limit specification and answers whether a given moment satisfies it. The string
 * holds periods separated by '#'. Each period may start with a "from-to>" date range in dd.MM.yyyy
 * form, followed by TimeLimits entries separated by '%'. checkTime accepts a moment when any
 * period matches. A period matches when the date lies inside its inclusive range, where a missing
 * bound is open, and any of its limits matches. An empty set of periods, or a period with no
 * limits, accepts everything.
 */
package seltevo.billing.server.tariff.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TimeLimits;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TimeLimitSet {
    private List<Period> periodList;

    public TimeLimitSet(String data) {
        periodList = new ArrayList<Period>();

        StringTokenizer st = new StringTokenizer(data, "#");
        while (st.hasMoreTokens()) {
            Period period = new Period(st.nextToken());
            periodList.add(period);
        }
    }

    /**
     * Periods are tried in order and the first match ends the loop; with no periods the answer is
     * true, meaning no restriction.
     */
    public boolean checkTime(Calendar time) {
        boolean result = false;
        if (periodList.size() != 0) {
            for (Period period : periodList) {
                result = period.checkDate(time);
                if (result)
                    break;
            }
        } else
            result = true;

        return result;
    }

    private class Period {
        private Date date1 = null;
        private Date date2 = null;
        private List<TimeLimits> limitsList;

        public Period(String data) {
            limitsList = new ArrayList<TimeLimits>();

            StringTokenizer st = new StringTokenizer(data, ">");
            // The first token is taken as a date range only when a '>' splits the period into two
            // or more tokens; otherwise the whole token is read as limits and both dates stay
            // null.
            if (st.countTokens() > 1) {
                String period = st.nextToken();
                // A range written with nothing after the dash splits into one part, because split
                // drops trailing empty strings, so neither bound is set.
                String[] s = period.split("-");
                if (s.length > 1) {
                    // An empty side or the word "any" means an open bound, which checkDate treats
                    // as unbounded because the date field stays null.
                    if (Utils.isEmptyString(s[0]) || s[0].equals("any"))
                        s[0] = null;
                    if (Utils.isEmptyString(s[1]) || s[1].equals("any"))
                        s[1] = null;
                    date1 = TimeUtils.parseDate(s[0], "dd.MM.yyyy");
                    date2 = TimeUtils.parseDate(s[1], "dd.MM.yyyy");
                }
            }
            // After a range this takes the second token; any further '>'-separated tokens are
            // ignored.
            loadTimeLimits(st.nextToken());
        }

        public boolean checkDate(Calendar calendar) {
            Date date = calendar.getTime();
            boolean result = false;
            if (date != null) {
                // Both bounds are inclusive because dateBeforeOrEq is used on each side.
                if ((date1 == null || TimeUtils.dateBeforeOrEq(date1, date))
                        && (date2 == null || TimeUtils.dateBeforeOrEq(date, date2))) {
                    if (limitsList.size() != 0) {
                        for (TimeLimits tl : limitsList) {
                            result = tl.checkDate(calendar);
                            if (result)
                                break;
                        }
                    } else
                        result = true;
                }
            }
            return result;
        }

        public void loadTimeLimits(String data) {
            StringTokenizer st = new StringTokenizer(data, "%");
            while (st.hasMoreTokens())
                limitsList.add(new TimeLimits(st.nextToken()));
        }
    }
}
