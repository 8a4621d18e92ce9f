/*
 * Simple XML mapping for the userLikeParam request, which names the liked user by a required
 * targetUserId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLikeParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLikeParam extends XmlApiParam {
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
