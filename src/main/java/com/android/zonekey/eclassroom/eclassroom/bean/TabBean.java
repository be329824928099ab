/*
 * Holds a template id, a list of Template entries with the same fields as Tab, and untyped
 * content.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.List;

public class TabBean {

    public String templateid;
    public List<Template> template;
    /**
     * Typed as Object, so callers must check and cast each element.
     */
    public List<Object> content;

    public class Template {

        public String id;
        public String parentid;
        public String childKey;
        public String childValue;
        public String sort;

    }

}
