/*
 * Simple XML mapping for the reportNewOk reply: the new report's id, its creation time as raw
 * text, the target user and an optional message.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reportNewOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlReportNewOk {
    @Attribute(name = "creationTime", required = true)
    public String creationTime;
    /**
     * Optional: stays null when the reply omits msg.
     */
    @Attribute(name = "msg", required = false)
    public String msg;
    @Attribute(name = "reportId", required = true)
    public Integer reportId;
    @Attribute(name = "targetUserId", required = true)
    public Integer targetUserId;
}
