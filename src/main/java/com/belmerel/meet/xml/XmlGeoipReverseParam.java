/*
 * Adds one optional ip attribute. When it is null it is not written, and the element carries only
 * the base attributes.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "geoipReverseParam", strict = false)
public class XmlGeoipReverseParam extends XmlApiParam {
    @Attribute(name = "ip", required = false)
    public String ip;
}
