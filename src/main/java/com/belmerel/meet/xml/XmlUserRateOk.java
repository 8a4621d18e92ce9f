/*
 * Simple XML mapping for the userRateOk reply, with the target user and the resulting cleanRate,
 * both required.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userRateOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserRateOk {
    @Attribute(name = "cleanRate", required = true)
    public Double cleanRate;
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
