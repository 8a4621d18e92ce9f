/*
 * Maps the "briefSetOk" element, which holds the same four optional mark flags as XmlBriefSetParam
 * and XmlBriefGetOk. Any flag whose attribute is absent stays null rather than false.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "briefSetOk", strict = false)
public class XmlBriefSetOk {
    @Attribute(name = "markPromotions", required = false)
    public Boolean markPromotions;

    @Attribute(name = "markRequests", required = false)
    public Boolean markRequests;

    @Attribute(name = "markMatchs", required = false)
    public Boolean markMatchs;

    @Attribute(name = "markMeets", required = false)
    public Boolean markMeets;
}
