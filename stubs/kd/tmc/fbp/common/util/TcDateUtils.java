package kd.tmc.fbp.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * Stand-in for the kd.tmc.fbp library's TcDateUtils.
 */
public class TcDateUtils {

    /** The years, months and days from start to end, as "1y2m3d"; a zero part is left out, the same day is "0d". */
    public static String getDiffYMD(Date start, Date end) {
        Period period = Period.between(toLocalDate(start), toLocalDate(end));
        String diff = (period.getYears() == 0 ? "" : period.getYears() + "y")
                + (period.getMonths() == 0 ? "" : period.getMonths() + "m")
                + (period.getDays() == 0 ? "" : period.getDays() + "d");
        return diff.isEmpty() ? "0d" : diff;
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
