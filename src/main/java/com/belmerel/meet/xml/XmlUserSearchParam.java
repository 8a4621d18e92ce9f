/*
 * Simple XML mapping for the userSearchParam request, with an optional keyword and an optional
 * listOption child.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userSearchParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserSearchParam extends XmlApiParam {
    @Attribute(name = "keyword", required = false)
    public String keyword;
    /**
     * Omitted from the written element when left null.
     */
    @Element(name = "listOption", required = false)
    public XmlListOption listOption;
}
