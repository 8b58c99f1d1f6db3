package com.pelrovo.agent.android.ruem.agent.crash;

import java.util.ArrayList;
import java.util.List;

/**
 * The breadcrumbs as they stood when a crash report was built.
 */
public class CrashReportSnapshot {
    public final List<CrashBreadcrumb> breadcrumbs;

    public CrashReportSnapshot(List<CrashBreadcrumb> breadcrumbs) {
        this.breadcrumbs = breadcrumbs == null
                ? new ArrayList<CrashBreadcrumb>() : new ArrayList<CrashBreadcrumb>(breadcrumbs);
    }
}
