/*
 * Simple XML mapping for the userSearchOk reply: an optional echoed keyword plus repeated user
 * children read as XmlUser.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userSearchOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserSearchOk {
    @Attribute(name = "keyword", required = false)
    public String keyword;
    /**
     * Inline user children; null rather than empty when the search returns none.
     */
    @ElementList(inline = true, name = "user", required = false)
    public ArrayList<XmlUser> users;
}
