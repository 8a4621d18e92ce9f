/*
 * Simple XML mapping for the coovilmeet login child, holding only a required token attribute.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "coovilmeet", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginParamCoovilmeet {
    @Attribute(name = "token", required = true)
    public String token;
}
