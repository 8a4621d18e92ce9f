/*
 * Adds a required user id to the inherited secureKey, clientApiVersion, accessKey and optional
 * myUserId attributes.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "briefGetParam", strict = false)
public class XmlBriefGetParam extends XmlApiParam {
    @Attribute(name = "userId", required = true)
    public Long userId;
}
