/*
 * Simple XML mapping for the reportNewParam request, which names the user being reported and may
 * carry a message.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reportNewParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlReportNewParam extends XmlApiParam {
    @Attribute(name = "msg", required = false)
    public String msg;
    /**
     * Required, so leaving it null makes writing this element fail.
     */
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
