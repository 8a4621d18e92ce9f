/*
 * Maps "marketingEventOk", which carries back a required event name; reading fails if it is
 * missing.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "marketingEventOk", strict = false)
public class XmlMarketingEventOk {
    @Attribute(name = "eventName", required = true)
    public String eventName;
}
