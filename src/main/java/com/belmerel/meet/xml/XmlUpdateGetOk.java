/*
 * Simple XML mapping for the updateGetOk reply, whose update entries appear as direct children
 * with no wrapping list element.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateGetOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUpdateGetOk {
    /**
     * Left null, not empty, when the reply has no update children.
     */
    @ElementList(inline = true, name = "update", required = false)
    public ArrayList<XmlUpdateGetOkUpdate> updates;
}
