/*
 * Lazily created process-wide singleton that groups PageTimingModel objects by page name in a
 * BoundedCache built with 15. It serializes them as an array of per-page arrays.
 * addPageTimingModel drops a model when any model already held under its name shares a timing
 * entry with it. clear empties the cache and also the current PageTimingModel's lists.
 */
package com.blueware.agent.android.extension;

import com.google.gson.JsonArray;
import com.pelrovo.agent.android.core.utils.BoundedCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PageTimingRegistry {

    private BoundedCache<String, ArrayList<PageTimingModel>> pageTimings = new BoundedCache<String,ArrayList<PageTimingModel>>(15);
    private static volatile PageTimingRegistry instance =null;
    private PageTimingRegistry()
    {

    }
    public static PageTimingRegistry getInstance(){
        if(instance ==null) {
            synchronized (PageTimingRegistry.class) {
                if (instance == null) {
                    instance = new PageTimingRegistry();
                }
            }
        }
        return instance;

    }

    public void addPageTimingModel( PageTimingModel pageTimingModel )
    {
        // A null model or a null page name is ignored. Models are stored by reference, so timings
        // added to a stored model later appear in its JSON.
        if(pageTimingModel==null||null ==pageTimingModel.pageName)return ;
        ArrayList<PageTimingModel> models = pageTimings.get(pageTimingModel.pageName);
        if(null ==models ) {
            models = new ArrayList<PageTimingModel>();
            models.add( pageTimingModel );
            pageTimings.put( pageTimingModel.pageName,models );
        }
        else {
            for (PageTimingModel model : models ){
                if(model==null)continue;
                // One overlap with any stored model is enough to drop the whole new model, even if
                // its other entries are new.
                if(model.has(pageTimingModel))return;

            }
            models.add(pageTimingModel);
        }

    }

    public void clear()
    {
        if(pageTimings!=null) {
            pageTimings.clear();
        }
        if(PageTimingModel.getInstance()!=null) {
            PageTimingModel.getInstance().clearAll();
        }
    }
    public JsonArray asJsonArray(){
        JsonArray jsonArray =new JsonArray();
        // Each cache entry becomes one inner array of model arrays, and the page names are not
        // emitted. For example, two pages holding one and two models give [[m],[m,m]].
        Iterator<Map.Entry<String,ArrayList<PageTimingModel>>> iterator = pageTimings.getAll().iterator();
        while(iterator.hasNext())
        {
            JsonArray list = new JsonArray();
            for(PageTimingModel pageTimingModel : iterator.next().getValue())
            {
                JsonArray json =pageTimingModel.asJsonArray();
                list.add(json);
            }
            jsonArray.add(list);
        }
        return jsonArray;
    }


}
