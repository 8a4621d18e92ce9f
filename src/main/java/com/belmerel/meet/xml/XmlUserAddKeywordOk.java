/*
 * Simple XML mapping for the userAddKeywordOk reply, which returns keywords as one required string
 * attribute.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userAddKeywordOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserAddKeywordOk {
    @Attribute(name = "keywords", required = true)
    public String keywords;
}
