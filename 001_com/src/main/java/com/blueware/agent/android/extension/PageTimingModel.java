/*
 * Collects timing data for one page under a string key. It keeps a single shared current instance,
 * which is replaced whenever a different key is requested. That instance gathers up to 15
 * page-timing entries, an uncapped list of resource entries, an optional GUID and a
 * device-metadata snapshot taken at construction. asJsonArray turns all of this into a four-slot
 * array, and PageTimingRegistry groups these models by page name, using has() to skip ones that
 * overlap.
 */
package com.blueware.agent.android.extension;

import android.os.Build;
import android.text.TextUtils;

import com.blueware.agent.android.harvest.type.BaseHarvestable;
import com.blueware.agent.android.util.BluewareUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.NetworkStatusUtil;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;

import java.util.ArrayList;
import java.util.UUID;

public class PageTimingModel extends BaseHarvestable{
    /**
     * Holds only the most recently created model; newInstance swaps it while query and getInstance
     * read it. It is volatile so the unlocked first check in newInstance sees a fully built model.
     */
    private static volatile PageTimingModel currentInstance;
    private final int maxPageTimings = 15;
    private ArrayList<PageTimingData> pageTimings ;
    private ArrayList<ResourceTimingData> resourceData;
    /**
     * Starts empty, and newInstance sets it before publishing the model, so a reader never sees a
     * new model with the default key.
     */
    private String instanceKey ="";
    private String blueWareGuid;
    public String pageName;

    private PageMetadata metadata;

    private PageTimingModel(String name)
    {
        pageTimings = new ArrayList<PageTimingData>();
        this.resourceData = new ArrayList<ResourceTimingData>();
        this.pageName = name;
        this.metadata = createMetadata(name);

    }

    /**
     * Snapshot taken once: a random UUID, country and region joined by one space, the battery
     * reading as text, OS and app versions, and usable memory with a fixed suffix. The operator is
     * set only when an agent context exists; otherwise it stays null and is serialized as an empty
     * string.
     */
    private PageMetadata createMetadata(String name) {
         PageMetadata metadata = new PageMetadata();
        metadata.uuid = UUID.randomUUID().toString();
        metadata.local = (com.pelrovo.agent.android.core.service.AgentInfoManager.getInstance().deviceInformation.getCountryName() +" "+
        com.pelrovo.agent.android.core.service.AgentInfoManager.getInstance().deviceInformation.getRegionName());
        metadata.power = com.blueware.agent.android.util.BatteryUtil.getBatteryWithoutReceiver()+"";
        metadata.name = name;

        if (PelroVoAgent.getContext() != null)
            metadata.operator = NetworkStatusUtil.collectNetworkStatus();

        metadata.osversion = Build.VERSION.RELEASE;
        metadata.appversion = com.pelrovo.agent.android.core.service.AgentInfoManager.getInstance().applicationInformation.getAppVersion();
        metadata.memory = String.valueOf(BluewareUtils.getDeviceUsableMemory(PelroVoAgent.getContext())) + "MB可用";
        return metadata;
    }

    /**
     * 线程安全
     */
    public static PageTimingModel newInstance(String key)
    {
        // A matching key returns the current model without locking; a first or different key
        // builds a new prefixed model and drops the old one. For example, keys "a", "b", then "a"
        // again yield three distinct models.
        if(currentInstance==null||!currentInstance.instanceKey.equals(key)) {
            synchronized (PageTimingModel.class) {
                if(currentInstance==null||!currentInstance.instanceKey.equals(key)) {
                    PageTimingModel model = new PageTimingModel("Mobile/Summary/WebView/"+key);
                    model.instanceKey = key;
                    currentInstance = model;
                }
            }
        }
        return currentInstance;

    }

    /**
     * 线程安全
     */
    public static PageTimingModel query(String key)
    {
        // Returns the current model only when its key equals key; a null key, no model, or a model
        // for another key all yield null.
        if(PageTimingModel.currentInstance==null||key==null)return null;
        synchronized (PageTimingModel.class)
        {
            // Checked again under the lock because newInstance may have swapped the model after
            // the first check.
            if(PageTimingModel.currentInstance==null||!key.equals(PageTimingModel.currentInstance.instanceKey))return null;
            return PageTimingModel.currentInstance;
        }



    }

    public boolean addPageData(PageTimingData data)
    {
        // Rejects null and any entry that an existing entry's has() accepts, and adds data.copy()
        // rather than data itself.
        if(data ==null) return  false;
        if(pageTimings==null)
        {
            pageTimings = new ArrayList<PageTimingData>();
        }
        int size = pageTimings.size();
        // At the cap the last entry is evicted before the duplicate check, so a rejected duplicate
        // still costs one slot. With 15 stored, adding a duplicate of the first entry leaves 14.
        if(size>=maxPageTimings){
            AgentLog.getAgentLog().info("max pagetiming  excceed ,remove last one");
            pageTimings.remove(size-1);
        }
        for(PageTimingData item :pageTimings){
           if(item==null)continue;
           if(item.has(data))return false;

        }
        pageTimings.add(data.copy());
        return true;
    }

    public boolean addResourceData(ResourceTimingData resourceTimingData) {
        if (resourceTimingData == null) return false;
        if (this.resourceData == null) {
            this.resourceData = new ArrayList<ResourceTimingData>();
        }
        // Resource entries have no cap and no duplicate check.
        this.resourceData.add(resourceTimingData);
        return true;
    }

    public boolean addResourceData(ArrayList<ResourceTimingData> datas) {
        if(datas == null) return false;
        if(this.resourceData ==null) {
            this.resourceData = new ArrayList<ResourceTimingData>();
        }
        // All elements of datas are appended, but the list object itself is not kept.
        this.resourceData.addAll(datas);
        return true;
    }

    public boolean addBlueWareGuid(String blueWareGuid) {
        // Only a non-empty value replaces the stored GUID; a null or empty value returns false and
        // keeps the previous one.
        if (!TextUtils.isEmpty(blueWareGuid))
        {
            this.blueWareGuid = blueWareGuid;
            return true;
        }
        return false;
    }

    /**
     * Empties both lists but keeps metadata, key and GUID, so the same model can go on collecting.
     */
    public void clearAll()
    {
        if(pageTimings!=null) {
            pageTimings.clear();
        }
        if(resourceData != null) {
            resourceData.clear();
        }
    }
    /**
     * Returns the live list, which has() reads directly on other models.
     */
    public ArrayList<PageTimingData> getPageTimingList()
    {
        return this.pageTimings;
    }

    @Override
    public JsonArray asJsonArray(){

        // Builds [metadata, timings, resources, guids]. If metadata is null, an empty array still
        // fills the first slot, so the order of the slots holds.
        JsonArray jsonArray = new JsonArray();
        JsonArray metaDatajsonArray = new JsonArray();
        if (null != metadata) {
        // A WebView-prefixed name is cut to the text after its last slash. For example, key "x/y"
        // gives "Mobile/Summary/WebView/x/y", which is sent as "y".
        if(metadata.name.contains("Mobile/Summary/WebView/")){
            metaDatajsonArray.add(new JsonPrimitive(metadata.name.substring(metadata.name.lastIndexOf('/')+1)));
            }else{
            metaDatajsonArray.add(new JsonPrimitive(metadata.name));
        }

        // The metadata order is positional: name, local, os, osversion, power, uuid, operator,
        // appversion, memory.
        metaDatajsonArray.add(new JsonPrimitive(metadata.local));

        metaDatajsonArray.add(new JsonPrimitive(metadata.os));
        metaDatajsonArray.add(new JsonPrimitive(metadata.osversion));
        metaDatajsonArray.add(new JsonPrimitive(metadata.power));
        metaDatajsonArray.add(new JsonPrimitive(metadata.uuid));
        if (metadata.operator != null)
            metaDatajsonArray.add(new JsonPrimitive(metadata.operator));
        else
            metaDatajsonArray.add(new JsonPrimitive(""));
        metaDatajsonArray.add(new JsonPrimitive(metadata.appversion));
        metaDatajsonArray.add(new JsonPrimitive(metadata.memory));
        }
        jsonArray.add(metaDatajsonArray);
        JsonArray timingList =new JsonArray();
        for(PageTimingData timingData :pageTimings){
            // Null timing entries are skipped rather than serialized.
            if(timingData!=null)
                timingList.add(timingData.asJsonArray());

        }
        jsonArray.add(timingList);
        JsonArray resourceDatas = new JsonArray();
        for (ResourceTimingData data : resourceData) {
            resourceDatas.add(data.asJsonObject());
        }
        jsonArray.add(resourceDatas);
        JsonArray blueware_guids = new JsonArray();
        // With no GUID the array stays empty, but it is still added, so the result always has four
        // slots.
        if (!TextUtils.isEmpty(blueWareGuid)) {
            blueware_guids.add(new JsonPrimitive(blueWareGuid));
        }
        jsonArray.add(blueware_guids);

        return jsonArray;
    }

    public boolean has(PageTimingModel model)
    {
        // True when any entry of model has() any entry of this model; a null model or a null list
        // gives false.
        if(model==null||pageTimings==null||model.getPageTimingList()==null) return false;
        for(PageTimingData data :pageTimings)
        {
            for(PageTimingData subdata : model.getPageTimingList())
            {
                if(subdata.has(data)) return true;
            }
        }
        return false;
    }


    /**
     * Returns the current model without any key check, so the result may be null.
     */
    public static PageTimingModel getInstance() {
        return currentInstance;
    }
}
