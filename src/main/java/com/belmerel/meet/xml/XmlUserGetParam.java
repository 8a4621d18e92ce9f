/*
 * Simple XML mapping for the userGetParam request, which names the user to fetch by a required
 * userId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userGetParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserGetParam extends XmlApiParam {
    @Attribute(name = "userId", required = true)
    public Long userId;
}
