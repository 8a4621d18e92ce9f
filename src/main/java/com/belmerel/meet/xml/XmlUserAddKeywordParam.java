/*
 * Simple XML mapping for the userAddKeywordParam request, which sends XmlKeyword entries as
 * repeated keyword children.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userAddKeywordParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserAddKeywordParam extends XmlApiParam {
    /**
     * When null, no keyword children are written; it is also null after reading an element that
     * has none.
     */
    @ElementList(inline = true, name = "keyword", required = false)
    public ArrayList<XmlKeyword> keywords;
}
