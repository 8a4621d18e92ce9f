/*
 * Adds four optional mark flags to the inherited parameters, named as in XmlBriefSetOk. A null
 * flag is left out when written, so only the flags that are set appear in the element.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "briefSetParam", strict = false)
public class XmlBriefSetParam extends XmlApiParam {
    @Attribute(name = "markPromotions", required = false)
    public Boolean markPromotions;

    @Attribute(name = "markRequests", required = false)
    public Boolean markRequests;

    @Attribute(name = "markMatchs", required = false)
    public Boolean markMatchs;

    @Attribute(name = "markMeets", required = false)
    public Boolean markMeets;
}
