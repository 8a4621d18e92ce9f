/*
 * Simple XML mapping for the userRateParam request, which sends a required cleanRate for a
 * required targetUserId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userRateParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserRateParam extends XmlApiParam {
    @Attribute(name = "cleanRate", required = true)
    public Double cleanRate;
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
