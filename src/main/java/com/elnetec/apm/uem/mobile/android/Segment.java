package com.elnetec.apm.uem.mobile.android;

/**
 * Base of the wire segments "{o:x|k:v|...}"; toString() gives the wire form.
 */
public abstract class Segment {
    /**
     * Separates the lines of a crash trace; filter leaves it as it is.
     */
    private static final String TRACE_LINE_SEPARATOR = "!:-:!";

    /**
     * Makes a value safe to place between the delimiters of a segment: '|' becomes '/', '{'
     * becomes '(', '}' becomes ')' and ':' becomes ';'. Null gives "".
     */
    protected String filter(String value) {
        if (value == null) {
            return "";
        }
        String[] parts = value.split(java.util.regex.Pattern.quote(TRACE_LINE_SEPARATOR), -1);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(TRACE_LINE_SEPARATOR);
            }
            sb.append(parts[i].replace('|', '/').replace('{', '(').replace('}', ')').replace(':', ';'));
        }
        return sb.toString();
    }
}
