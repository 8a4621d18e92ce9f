/*
 * Unlike in XmlChatGetParam, the match id here is optional, so the element may carry only paging
 * options or neither, leaving both fields null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchGetParam", strict = false)
public class XmlMatchGetParam extends XmlApiParam {
    @Element(name = "listOption", required = false)
    public XmlListOption listOption;

    @Attribute(name = "matchId", required = false)
    public Long matchId;
}
