/*
 * Simple XML mapping for the userDelParam request, which names the user to delete by a required
 * userId.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userDelParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserDelParam extends XmlApiParam {
    @Attribute(name = "userId", required = true)
    public Long userId;
}
