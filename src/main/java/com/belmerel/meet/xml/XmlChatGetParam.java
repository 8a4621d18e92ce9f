/*
 * Adds a required match id and an optional nested "listOption" element (XmlListOption) holding
 * paging limits. When that element is omitted, the field stays null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatGetParam", strict = false)
public class XmlChatGetParam extends XmlApiParam {
    @Element(name = "listOption", required = false)
    public XmlListOption listOption;

    @Attribute(name = "matchId", required = true)
    public Long matchId;
}
