/*
 * Builds a navigation tree from JSON, where a NavWebInfo holds ClassifyWebInfo groups and each
 * group holds WebInfoItem links. The integer type read from the top object decides the layout and
 * is passed to every group it creates, so one flag steers parsing at both levels. In tile mode
 * (type 1) each weblist element is parsed as a group made of a bare array of items. Otherwise the
 * top object also supplies icon, title and description, and each subclassifylist entry is an
 * object with its own name, url and weblist. Each parse method returns its own instance on success
 * and null on failure, without rolling back fields already set.
 */
package com.dalrarel.browser.entity;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导航网站实体
 */
public class NavWebInfo extends BaseWebInfo{
    public String descript;
    public int type;//0.列表，1.磁贴
    public ArrayList<ClassifyWebInfo> mList = new ArrayList<ClassifyWebInfo>();

    /**
     * 解析json内容
     */
    public NavWebInfo parse(JSONObject jsonObject){
        // Any JSON exception, such as a missing key or a wrong value type, turns the result into
        // null; groups already appended to mList remain.
        NavWebInfo mNavWebInfo = this;
        if(jsonObject == null){
            return null;
        }

        try {
            type = jsonObject.getInt("type");
            //如果是磁贴模式，有一个weblist，其他的列表模式有多个
            if(type == 1){
                JSONArray sJsonArray = jsonObject.getJSONArray("weblist");
                if(sJsonArray != null) {
                    for (int i = 0; i < sJsonArray.length(); i++) {
                        ClassifyWebInfo sClassifyWebInfo = new ClassifyWebInfo(type);
                        // getString hands the group the element's JSON text, which
                        // ClassifyWebInfo.parse parses again according to the same type.
                        sClassifyWebInfo.parse(sJsonArray.getString(i));
                        mList.add(sClassifyWebInfo);
                    }
                }
            }else {
                icon = jsonObject.getString("icon");
                // The classify key is stored in the inherited title field.
                title = jsonObject.getString("classify");
                descript = jsonObject.getString("descript");
                JSONArray sJsonArray = jsonObject.getJSONArray("subclassifylist");
                if (sJsonArray != null) {
                    for (int i = 0; i < sJsonArray.length(); i++) {
                        ClassifyWebInfo sClassifyWebInfo = new ClassifyWebInfo(type);
                        sClassifyWebInfo.parse(sJsonArray.getString(i));
                        mList.add(sClassifyWebInfo);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            mNavWebInfo = null;
        }

        return mNavWebInfo;
    }

    //分类
    public class ClassifyWebInfo extends BaseWebInfo{
        public int type;
        public ArrayList<WebInfoItem> mList = new ArrayList<WebInfoItem>();

        /**
         * The type must match the parent's so that parse knows whether its text is a bare item
         * array or a subclassify object.
         */
        public ClassifyWebInfo(int type){
            this.type = type;
        }

        public ClassifyWebInfo parse(String json){
            ClassifyWebInfo mClassifyWebInfo = this;
            try {
                // Null or empty text yields null before any parsing.
                if(TextUtils.isEmpty(json)){
                    return null;
                }

                // In tile mode the text is an array of item objects, and the group gets no title
                // or url.
                if(type == 1){
                    JSONArray sJsonArray = new JSONArray(json);
                    if(sJsonArray != null){
                        for(int i = 0; i < sJsonArray.length(); i ++){
                            WebInfoItem sWebInfoItem = new WebInfoItem();
                            sWebInfoItem.parse(sJsonArray.getJSONObject(i));
                            mList.add(sWebInfoItem);
                        }
                    }
                }else {
                    JSONObject jsonObject = new JSONObject(json);
                    // The subclassify name is stored as the title, alongside the group's url and
                    // the items from its weblist.
                    title = jsonObject.getString("subclassify");
                    url = jsonObject.getString("url");
                    JSONArray sJsonArray = jsonObject.getJSONArray("weblist");
                    if (sJsonArray != null) {
                        for (int i = 0; i < sJsonArray.length(); i++) {
                            WebInfoItem sWebInfoItem = new WebInfoItem();
                            sWebInfoItem.parse(sJsonArray.getJSONObject(i));
                            mList.add(sWebInfoItem);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                mClassifyWebInfo = null;
            }
            return mClassifyWebInfo;
        }
    }

    //项目
    public class WebInfoItem extends BaseWebInfo{
        public WebInfoItem(){}

        /**
         * title and url are required, but icon is optional, so an entry without one keeps a null
         * icon instead of failing.
         */
        public WebInfoItem parse(JSONObject jsonObject){
            WebInfoItem mWebInfo = this;
            if(jsonObject == null){
                return null;
            }

            try {
                title = jsonObject.getString("title");
                url = jsonObject.getString("url");
                if(jsonObject.has("icon")){
                    icon = jsonObject.getString("icon");
                }
            }catch (Exception e){
                e.printStackTrace();
                mWebInfo = null;
            }

            return mWebInfo;
        }
    }

}
