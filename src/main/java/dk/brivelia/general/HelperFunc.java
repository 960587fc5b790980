/*
 * Static helpers for the app's screens: they format byte sizes, elapsed times and dates, turn HTML
 * into plain text, build coloured HTML summaries of status and level counts, join lists, pick a
 * contrasting text colour and log analytics events. The methods do not call one another, except
 * that formatSize(p, m) delegates to the overload that takes a DecimalFormat. The size methods
 * share the unit constants and the formatter fields, which are set once when the class loads. The
 * summary methods return strings that hold font tags, not plain text.
 */
package dk.brivelia.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.brivelia.app.desktop.Project_Activity;
import dk.brivelia.app.desktop.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelperFunc {
    /**
     * Units are binary: KB is 1024, MB is 1,048,576 and GB is 1,073,741,824. MB and GB are
     * computed from BASE at class load.
     */
    public static double BASE = 1024.0;
    public static double KB = BASE;
    public static double MB = KB * BASE;
    public static double GB = MB * BASE;

    /**
     * df keeps at most one decimal and dsf at most two. dsfkb keeps none. With "#" patterns
     * trailing zeros are dropped, so 1.0 prints as "1".
     */
    private static final DecimalFormat df = new DecimalFormat("#.#");
    private static final DecimalFormat dsf = new DecimalFormat("#.##");
    private static final DecimalFormat dsfkb = new DecimalFormat("#");

    /**
     * Til at lave rækker
     * @param id
     * @param icon
     * @param title
     * @param data
     * @param rel
     */
    public static Map<String, String> createRow (int id, int icon, String title, String data, String rel, Context context) {
        // The ints are stored as decimal strings under fixed keys, so any reader must parse rowid
        // and icon back.
        Map<String, String> row = new HashMap<String, String>();
        row.put("rowid", String.valueOf(id));
        row.put("icon", String.valueOf(icon));
        row.put("title", title);
        row.put("data1", data);
        row.put("data2", rel);

        return row;
    }

    public static String getExtention (String fileName) {
        // The extension is the text after the last dot: "a.tar.gz" gives "gz" and ".bashrc" gives
        // "bashrc". A trailing dot or no dot gives "".
        int lastIndex = fileName.lastIndexOf(".");
        return lastIndex >= 0 ? fileName.substring(lastIndex + 1) : "";
    }

    public static String formatSize(long v) {
        // The largest unit the value reaches is used. 1536 gives "1.5 KB" and 1048576 gives "1
        // MB", while 1023 stays "1023 bytes".
        if (v>=GB) return df.format((double)v/GB)+" GB";
        if (v>=MB) return df.format((double)v/MB)+" MB";
        if (v>=KB) return df.format((double)v/KB)+" KB";
        return v +" bytes";
    }

    public static String formatSize (DecimalFormat dsf, long p, long m) {
        // The unit is chosen by m alone, so both numbers share it even when p is much smaller.
        // p=1572864 and m=10485760 give "1.5MB/10MB". The KB branch always uses dsfkb and ignores
        // the format passed in: 3000 of 10240 gives "3KB/10KB".
        if (m>=GB) return dsf.format((double)p/GB)+"GB/"+dsf.format((double)m/GB)+"GB";
        if (m>=MB) return dsf.format((double)p/MB)+"MB/"+dsf.format((double)m/MB)+"MB";
        if (m>=KB) return dsfkb.format((double)p/KB)+"KB/"+dsfkb.format((double)m/KB)+"KB";
        return p +"B/"+m+"B";
    }

    public static String formatSize(long p, long m) {
        return formatSize(dsf, p, m);
    }

    public static String htmlTotext (String data) {
        // API 24 and later need the flags overload. Older releases only have the single-argument
        // form. Both return the rendered text with tags dropped.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            return Html.fromHtml(data).toString();
        }
    }

    /**
     * Replacements run in this order, so "&amp;lt;" ends as "<". A null input becomes the text
     * "null".
     */
    public static String asciiToString (String ascii) {
        return String.valueOf(ascii)
                .replace("&#34;","\"")
                .replace("&#39;","'")
                .replace("&#37;","%")
                .replace("&#38;","&")
                .replace("&quot;","\"")
                .replace("&amp;","&")
                .replace("&lt;","<")
                .replace("&gt;",">");
    }

    public static String prettyDateShort (long dt) {
        Long now = new Date().getTime();
        Date nDate = new Date (dt);
        long nTimeDiff = now - dt;

        // The test uses elapsed time, not the calendar day. A timestamp 23 hours ago, on
        // yesterday's date, still shows only HH:mm. Integer division truncates toward zero, so
        // times up to a day in the future also show as a time.
        if (nTimeDiff / (1000 * 60 * 60 * 24) == 0) { // Today
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(nDate);
        } else { // only date
            return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(nDate);
        }
    }


    /**
     * A month counts as 31 days and a year as 12 such months, which is 372 days. The largest unit
     * that is not zero is shown, plus the remainder in the next smaller unit. For 40 days, nMonths
     * is 1 and the remainder is 40-31=9, giving "1 month and 9 days ago" in the resource strings.
     */
    public static String prettyDateLong (Resources resource, long dtl) {
        Long now = new Date().getTime();
        String out = "";

        long nTimeDiff = now - dtl;
        long nMinutes = nTimeDiff / (1000 * 60);
        long nHours = nTimeDiff / (1000 * 60 * 60);
        long nDays = nTimeDiff / (1000 * 60 * 60 * 24);
        // These products need long arithmetic. 31 days is 2,678,400,000 ms, which exceeds the int
        // maximum of 2,147,483,647. The day product, 86,400,000, fits in an int.
        long nMonths = nTimeDiff / (1000L * 60L * 60L * 24L * 31L);
        long nYears = nTimeDiff / (1000L * 60L * 60L * 24L * 31L * 12L);

        String strYears = resource.getString(R.string.text_years),
                strYear = resource.getString(R.string.text_year),
                strMonths = resource.getString(R.string.text_months),
                strMonth = resource.getString(R.string.text_month),
                strDays = resource.getString(R.string.text_days),
                strDay = resource.getString(R.string.text_day),
                strHours = resource.getString(R.string.text_hours),
                strHour = resource.getString(R.string.text_hour),
                strMinutes = resource.getString(R.string.text_minutes),
                strMinute = resource.getString(R.string.text_minute),
                strAnd = resource.getString(R.string.text_and),
                strAgo = resource.getString(R.string.text_ago);

        if (nYears > 0) {
            long nTmp = (nMonths - (nYears * 12));
            out = nYears + " " + (nYears == 1 ? strYear : strYears) + (nTmp > 0 ? " " + strAnd + " " + nTmp + " " + (nTmp == 1 ? strMonth : strMonths) : "") + " " + strAgo;
        } else if (nMonths > 0) {
            long nTmp = (nDays - (nMonths * 31));
            out = nMonths + " " + (nMonths == 1 ? strMonth : strMonths) + (nTmp > 0 ? " " + strAnd + " " + nTmp + " " + (nTmp == 1 ? strDay : strDays) : "") + " " + strAgo;
        } else if (nDays > 0) {
            long nTmp = (nHours - (nDays * 24));
            out = nDays + " " + (nDays == 1 ? strDay : strDays) + (nTmp > 0 ? " " + strAnd + " " + nTmp + " " + (nTmp == 1 ? strHour : strHours) : "") + " " + strAgo;
        } else if (nHours > 0) {
            long nTmp = (nMinutes - (nHours * 60));
            out = nHours + " " + (nHours == 1 ? strHour : strHours) + (nTmp > 0 ? " " + strAnd + " " + nTmp + " " + (nTmp == 1 ? strMinute : strMinutes) : "") + " " + strAgo;
        } else if (nMinutes > 0) {
            // Here the plural form is always used, because the single-minute case cannot reach
            // this branch with more than one.
            out = nMinutes + " " + strMinutes + " " + strAgo;
        } else {
            // Less than one minute, and any future time, both read as one minute ago.
            out = "1 " + strMinute + " " + strAgo;
        }

        return out;
    }

    /**
     * Joins the values with del, which falls back to "," when it is null or empty. A delimiter is
     * skipped when the text so far already ends with it. With del "1", the list [5,1,2] gives "51"
     * and then "512", with no delimiter before 2. An empty list gives "", and a null list throws
     * on iteration.
     */
    public static String safeConcat (List<Integer> list, String del) {
        String ele = "";
        if (del == null || del.equals(""))
            del = ",";

        for (Integer x: list) {
            if (ele.length() > 0 && !ele.endsWith(del)){
                ele+= del;
            }
            ele += x;
        }

        return ele;
    }

    /**
     * Works the same as safeConcat. With the default ",", ["a,", "b"] gives "a,b" rather than
     * "a,,b". Null elements are appended as "null".
     */
    public static String safeConcatString (List<String> list, String del) {
        String ele = "";
        if (del == null || del.equals(""))
            del = ",";

        for (String x: list) {
            if (ele.length() > 0 && !ele.endsWith(del)){
                ele+= del;
            }
            ele += x;
        }

        return ele;
    }

    public static boolean isNumeric(String str)
    {
        // Only text that parses as an int counts. "1.5", "2147483648" and null all give false,
        // because parseInt throws NumberFormatException for each of them.
        try {
            Integer.parseInt(str);
            return true;
        }  catch(NumberFormatException e) {
            return false;
        }
    }

    public static String getString (Context context, int stringid) {
        return context.getResources().getString(stringid);
    }

    public static void setBackground (View view, Drawable background) {
        view.setBackground(background);
    }

    public static String toGMTString (Date date) {
        // The date is formatted in the formatter's default time zone, and z prints that zone's
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.getDefault());
        return sdf.format(date);
    }

    public static int getDisplayOrientation (Display display) {
        // Returns the display's Surface rotation constant, not an orientation in degrees.
        return display.getRotation();
    }

    public static String getStatusSummaryText (Resources resources, SparseIntArray states) {
        String readable_status = "";
        // Keys: 0 completed, 1 awaiting closing, 2 rejected, 3 approved, 4 draft
        int nCompleted = states.get(0, 0);
        int nAwaiting = states.get(1, 0);
        int nRejected = states.get(2, 0);
        int nApproved = states.get(3, 0);
        int nDraft = states.get(4, 0);

        StringBuilder strBld = new StringBuilder("");

        // Entries always appear in this fixed order, whatever the key order: draft, awaiting,
        // completed, rejected, approved. Counts of zero are left out. A ", " goes in only when an
        // earlier entry was written. For states {1:2, 2:1} the result is the blue "2 " with the
        // awaiting text, then ", ", then the red "1 " with the rejected text.
        if (nDraft > 0) {
            strBld.append("<font color=#808080>" + nDraft + " </font>" + resources.getString(R.string.deficiencylist_status_draft_text));
        }
        if (nAwaiting > 0) {
            strBld.append((nDraft > 0 ? ", " : ""))
                    .append("<font color=#0000FF>" + nAwaiting + " </font>" + resources.getString(R.string.deficiencylist_status_awaiting_text));
        }
        if (nCompleted > 0) {
            strBld.append((nDraft + nAwaiting > 0 ? ", " : ""))
                    .append("<font color=#FF9900>" + nCompleted + " </font>" + resources.getString(R.string.deficiencylist_status_completed_text));
        }
        if (nRejected > 0) {
            strBld.append((nDraft + nAwaiting + nCompleted > 0 ? ", " : ""))
                    .append("<font color=#FF0000>" + nRejected + " </font>" + resources.getString(R.string.deficiencylist_status_rejected_text));
        }
        if (nApproved > 0) {
            // readable_status is still "" at this point, so it acts as an empty separator.
            strBld.append((nDraft + nAwaiting + nCompleted + nRejected > 0 ? ", " : readable_status))
                    .append("<font color=#00FF00>" + nApproved + " </font>" + resources.getString(R.string.deficiencylist_status_approved_text));
        }

        readable_status = strBld.toString();

        return readable_status;
    }

    public static String getSafetyRoundLevelString (Resources resources, Integer none, Integer med, Integer severe) {
        // All three levels are always written, even when a count is zero. The colour is the int
        // from getColor written as a decimal number, not as a #RRGGBB code. A null count prints as
        // "null".
        String out =  " <font color=" + resources.getColor(R.color.sr_none_level_color) + ">" + none + " </font> " + resources.getString(R.string.sr_level_none);
        out = out + " <font color=" + resources.getColor(R.color.sr_moderate_level_color) + ">" + med + " </font> " + resources.getString(R.string.sr_level_moderate);
        out = out + " <font color=" + resources.getColor(R.color.sr_severe_level_color) + ">" + severe + " </font>" + resources.getString(R.string.sr_level_severe);
        return out;
    }

    public static int getValueSum (SparseIntArray sia) {
        // Only keys 0 to 4 are summed, matching the statuses read by getStatusSummaryText. Missing
        // keys count as 0 and any other keys are ignored.
        return sia.get(0, 0) +
                sia.get(1, 0) +
                sia.get(2, 0) +
                sia.get(3, 0) +
                sia.get(4, 0);
    }

    public static Pair<String, String> adaptViewTitles (String value, String title, String subTitle, int currentMode) {
        // currentMode indexes the enum's values. An index outside its range throws
        // ArrayIndexOutOfBoundsException.
        switch (Project_Activity.FileListSorting.values()[currentMode]) {
            case REFERENCE:
                // In REFERENCE mode the value becomes the title and the old title moves to the top
                // of the subtitle. With value "R12", title "Plan" and subTitle "2 files", the
                // result is ("R12", "Plan\n2 files"). An empty or null value shows as "-".
                String newValue = (value != null && value.length() > 0) ? value : "-";

                subTitle = title + "\n" + subTitle;
                title = newValue;
                break;
            default:
                // In other modes the title is kept. A value that is not empty goes on the line
                // above the subtitle.
                if (value != null && value.length() > 0) {
                    subTitle = value + "\n" + subTitle;
                }
                break;
        }

        return new Pair<>(title, subTitle);
    }


    /**
     * Expects "#RRGGBB" and reads characters 1 to 6 as hex. A shorter string throws
     * StringIndexOutOfBoundsException. "#FFFF00" gives (0.299+0.587)*255/255 = 0.886, so black. A
     * brightness of exactly 0.5 gives white.
     */
    public static int getContrastTextColor(String backgroundColorCode) {
        // Extract the red, green, and blue components of the RGB color code
        int red = Integer.valueOf(backgroundColorCode.substring(1, 3), 16);
        int green = Integer.valueOf(backgroundColorCode.substring(3, 5), 16);
        int blue = Integer.valueOf(backgroundColorCode.substring(5, 7), 16);

        // Calculate the brightness of the background color using the formula for luminance
        double brightness = (0.299 * red + 0.587 * green + 0.114 * blue) / 255;

        // Determine the contrasting text color based on the brightness
        int textColor;
        if (brightness > 0.5) {
            // Background is light, use black text
            textColor = 0xFF000000;
        } else {
            // Background is dark, use white text
            textColor = 0xFFFFFFFF;
        }

        return textColor;
    }

    public static void logFirebaseAnalyticsEvent(Context ctx, String group, String title){
        Bundle bundle = new Bundle();
        // group and title are joined with "_" into a single "Content_type" parameter on a
        // SELECT_CONTENT event.
        bundle.putString("Content_type", group + "_" + title);
        FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
