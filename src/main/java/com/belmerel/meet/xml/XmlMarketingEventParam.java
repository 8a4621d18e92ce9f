/*
 * Adds a required event name to the base attributes; writing with a null name throws instead of
 * leaving the attribute out.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "marketingEventParam", strict = false)
public class XmlMarketingEventParam extends XmlApiParam {
    @Attribute(name = "eventName", required = true)
    public String eventName;
}
