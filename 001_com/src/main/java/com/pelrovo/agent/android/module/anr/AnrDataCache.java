package com.pelrovo.agent.android.module.anr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ANRs collected and not sent yet.
 */
public class AnrDataCache {

    private final List<AnrBean> dataList = new CopyOnWriteArrayList<AnrBean>();

    public void add(AnrBean anrBean) {
        dataList.add(anrBean);
    }

    /** The live list: what is removed from it counts as sent. */
    public List<AnrBean> getDataList() {
        return dataList;
    }
}
