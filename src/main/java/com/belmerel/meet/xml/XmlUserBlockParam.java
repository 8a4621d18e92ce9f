/*
 * Simple XML mapping for the userBlockParam request, which names the user to block by a required
 * targetUserId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userBlockParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserBlockParam extends XmlApiParam {
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
