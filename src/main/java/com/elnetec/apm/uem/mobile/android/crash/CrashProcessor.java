package com.elnetec.apm.uem.mobile.android.crash;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a crash report needs from an uncaught exception: the reason and source line of its
 * root cause, and the trace as lines joined by "!:-:!".
 */
public class CrashProcessor {
    /**
     * Separates the lines of a trace returned by getStackTrace.
     */
    private static final String LINE_SEPARATOR = "!:-:!";

    private final Throwable throwable;

    /**
     * The thread does not change the report; only the throwable is read.
     */
    public CrashProcessor(Thread thread, Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * @return class and message of the innermost cause, e.g. "java.lang.IllegalStateException: x"
     */
    public String getReason() {
        Throwable root = getRootCause();
        return root == null ? "unknown" : root.toString();
    }

    /**
     * @return the top frame of the innermost cause that has frames, or "" when there is none
     */
    public String getSourceLine() {
        return getSourceLine(null);
    }

    /**
     * @return the first frame of the innermost cause whose class starts with pkgFilter, else the
     *         frame getSourceLine() gives
     */
    public String getSourceLine(String pkgFilter) {
        List<Throwable> chain = getCauseChain();
        // innermost cause first
        for (int i = chain.size() - 1; i >= 0; i--) {
            StackTraceElement[] frames = chain.get(i).getStackTrace();
            if (frames == null || frames.length == 0) {
                continue;
            }
            if (pkgFilter != null && pkgFilter.length() > 0) {
                for (StackTraceElement frame : frames) {
                    if (frame.getClassName().startsWith(pkgFilter)) {
                        return frame.toString();
                    }
                }
            }
            else {
                return frames[0].toString();
            }
        }
        return pkgFilter == null ? "" : getSourceLine(null);
    }

    /**
     * The trace as printStackTrace writes it, without tabs: the exception line, its frames as
     * "at ..." lines, then each cause as a "Caused by: ..." line followed by its frames.
     *
     * @param maxFrames lines kept after the first one; 0 keeps all
     */
    public StringBuilder getStackTrace(int maxFrames) {
        List<String> lines = new ArrayList<String>();
        boolean first = true;
        for (Throwable t : getCauseChain()) {
            lines.add((first ? "" : "Caused by: ") + t.toString());
            first = false;
            StackTraceElement[] frames = t.getStackTrace();
            if (frames != null) {
                for (StackTraceElement frame : frames) {
                    lines.add("at " + frame.toString());
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        int last = lines.size();
        if (maxFrames > 0 && last > maxFrames + 1) {
            last = maxFrames + 1;
        }
        for (int i = 0; i < last; i++) {
            if (i > 0) {
                sb.append(LINE_SEPARATOR);
            }
            sb.append(lines.get(i));
        }
        return sb;
    }

    private Throwable getRootCause() {
        List<Throwable> chain = getCauseChain();
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    /**
     * The throwable and its causes, outermost first; a cause seen before ends the chain.
     */
    private List<Throwable> getCauseChain() {
        List<Throwable> chain = new ArrayList<Throwable>();
        Throwable t = throwable;
        while (t != null && !chain.contains(t)) {
            chain.add(t);
            t = t.getCause();
        }
        return chain;
    }
}
