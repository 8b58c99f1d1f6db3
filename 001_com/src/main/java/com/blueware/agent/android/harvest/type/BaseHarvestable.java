package com.blueware.agent.android.harvest.type;

import com.google.gson.JsonArray;

/**
 * A record the agent harvests, in its JSON array form.
 */
public abstract class BaseHarvestable {

    public abstract JsonArray asJsonArray();
}
