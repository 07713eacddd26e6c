package com.elnetec.apm.uem.mobile.android.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logging and parsing helpers of the agent, and the event sequence counter.
 */
public class Utility {
    /**
     * Longest event name kept by trimAndFilterEventName.
     */
    private static final int MAX_EVENT_NAME_LENGTH = 250;

    /**
     * Expiry dates sent by the server and stored in CPWR_PremiumEditionExpireDate, in UTC.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final AtomicInteger eventSeqNum = new AtomicInteger(0);

    private Utility() {}

    public static void zlogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void zlogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void zlogE(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * @return the value, or null when v is not an integer or lies outside min..max
     */
    public static Integer parseInt(String name, String v, int min, int max) {
        Integer result = null;
        try {
            int i = Integer.parseInt(v.trim());
            if (i >= min && i <= max) {
                result = i;
            } else {
                zlogE("GmUtil", "U01" + name + "=" + v + " is outside " + min + ".." + max);
            }
        } catch (RuntimeException e) {
            zlogE("GmUtil", "U02" + name + "=" + v + " is not an integer");
        }
        return result;
    }

    /**
     * @return the value, or null when v is not a number or lies outside min..max
     */
    public static Float parseFloat(String name, String v, float min, float max) {
        Float result = null;
        try {
            float f = Float.parseFloat(v.trim());
            if (f >= min && f <= max) {
                result = f;
            } else {
                zlogE("GmUtil", "U03" + name + "=" + v + " is outside " + min + ".." + max);
            }
        } catch (RuntimeException e) {
            zlogE("GmUtil", "U04" + name + "=" + v + " is not a number");
        }
        return result;
    }

    /**
     * A new formatter on every call, since SimpleDateFormat is not thread safe. Its output is
     * what parseDate and isInThePast read.
     */
    public static DateFormat getDateFormatter() {
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        df.setLenient(false);
        return df;
    }

    /**
     * @return the date, or null when s is null or not a whole date in the formatter's pattern
     */
    public static Date parseDate(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        ParsePosition pos = new ParsePosition(0);
        Date d = getDateFormatter().parse(t, pos);
        if (d == null || pos.getIndex() != t.length()) {
            return null;
        }
        return d;
    }

    /**
     * @return 0 when s is a valid date not in the past, 1 when it is in the past, -1 when it
     *         cannot be parsed
     */
    public static int isInThePast(String s) {
        Date d = parseDate(s);
        if (d == null) {
            return -1;
        }
        return d.getTime() < System.currentTimeMillis() ? 1 : 0;
    }

    /**
     * Trims the name, turns control characters into blanks and cuts it to 250 characters. Null
     * stays null.
     */
    public static String trimAndFilterEventName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.trim());
        for (int i = 0; i < sb.length(); i++) {
            if (Character.isISOControl(sb.charAt(i))) {
                sb.setCharAt(i, ' ');
            }
        }
        if (sb.length() > MAX_EVENT_NAME_LENGTH) {
            sb.setLength(MAX_EVENT_NAME_LENGTH);
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * The processor name from /proc/cpuinfo, else the hardware name of the build.
     */
    public static String getCPUInfo() {
        String cpu = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            String line;
            while (cpu == null && (line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    if (key.equalsIgnoreCase("Processor") || key.equalsIgnoreCase("model name")
                            || key.equalsIgnoreCase("Hardware")) {
                        String value = line.substring(colon + 1).trim();
                        // On some kernels "processor" is only the core number
                        if (value.length() > 0 && !value.matches("\\d+")) {
                            cpu = value;
                        }
                    }
                }
            }
        } catch (IOException e) {
            zlogE("GmUtil", "U05cannot read /proc/cpuinfo", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        if (cpu == null) {
            cpu = Build.HARDWARE;
        }
        return cpu;
    }

    /**
     * @return the next event sequence number, starting at 1 after a reset
     */
    public static int nextEventSeqNum() {
        return eventSeqNum.incrementAndGet();
    }

    public static void resetEventSeqNum() {
        eventSeqNum.set(0);
    }
}
