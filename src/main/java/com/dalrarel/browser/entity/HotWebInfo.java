/*
 * Fills a title, icon and url entry from a JSON object in place and returns itself on success.
 */
package com.dalrarel.browser.entity;

import org.json.JSONObject;

public class HotWebInfo {
    public String title;
    public String icon;
    public String url;

    /**
     * Returns null for a null object or when any of the three keys is missing; fields read before
     * the failing key stay set.
     */
    public HotWebInfo parse(JSONObject jsonObject){
        HotWebInfo hotWebInfo = this;
        if(jsonObject == null){
            return null;
        }

        try {
            title = jsonObject.getString("title");
            icon = jsonObject.getString("icon");
            url = jsonObject.getString("url");
        }catch (Exception e){
            e.printStackTrace();
            hotWebInfo = null;
        }

        return hotWebInfo;
    }
}
