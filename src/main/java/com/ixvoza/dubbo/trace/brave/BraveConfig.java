package com.ixvoza.dubbo.trace.brave;

import com.github.kristofa.brave.Brave;

/**
 * The one Brave instance shared by the Dubbo filters and the trace helpers. Finished spans go to
 * LoggingSpanCollector, one line each.
 */
public class BraveConfig {

    private static final Brave brave = new Brave.Builder().spanCollector(new LoggingSpanCollector()).build();

    public static Brave getBrave() {
        return brave;
    }
}
