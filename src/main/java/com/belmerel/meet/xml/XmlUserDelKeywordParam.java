/*
 * Simple XML mapping for the userDelKeywordParam request, which carries an optional deleteAll flag
 * and repeated keyword children.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userDelKeywordParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserDelKeywordParam extends XmlApiParam {
    /**
     * Optional flag next to the keyword list; both may be sent together, and nothing in this class
     * makes them exclusive.
     */
    @Attribute(name = "deleteAll", required = false)
    public Boolean deleteAll;
    /**
     * Inline keyword children; null when none are present.
     */
    @ElementList(inline = true, name = "keyword", required = false)
    public ArrayList<XmlKeyword> keywords;
}
