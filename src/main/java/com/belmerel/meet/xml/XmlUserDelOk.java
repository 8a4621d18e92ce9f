/*
 * Simple XML mapping for the userDelOk reply, which returns the affected userId as a required
 * attribute.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userDelOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserDelOk {
    @Attribute(name = "userId", required = true)
    public Long userId;
}
