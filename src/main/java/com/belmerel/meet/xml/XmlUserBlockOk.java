/*
 * Simple XML mapping for the userBlockOk reply, which echoes the required targetUserId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userBlockOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserBlockOk {
    @Attribute(name = "targetUserId", required = true)
    public Integer targetUserId;
}
