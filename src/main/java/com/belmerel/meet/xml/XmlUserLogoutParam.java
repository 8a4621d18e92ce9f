/*
 * Simple XML mapping for the userLogoutParam request, which sends the session token as a required
 * attribute.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLogoutParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLogoutParam extends XmlApiParam {
    @Attribute(name = "token", required = true)
    public String token;
}
