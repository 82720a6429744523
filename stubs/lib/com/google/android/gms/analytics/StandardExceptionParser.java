// Stand-in for Google Analytics for Android's com.google.android.gms.analytics.StandardExceptionParser:
// describes an exception by the class of its root cause, the stack frame where it was thrown
// (preferring a frame from the app's own packages) and the thread's name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages = new ArrayList<>();

    /**
     * @param additionalPackages further package names whose frames are preferred; may be null
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement frame = getBestStackTraceElement(cause);
        if (frame != null) {
            String className = frame.getClassName();
            description.append(String.format(" (@%s:%s:%s)",
                    className.substring(className.lastIndexOf('.') + 1), frame.getMethodName(), frame.getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }

    private StackTraceElement getBestStackTraceElement(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement frame : frames) {
            for (String pkg : packages) {
                if (pkg != null && frame.getClassName().startsWith(pkg)) {
                    return frame;
                }
            }
        }
        return frames[0];
    }
}
