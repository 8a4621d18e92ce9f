/*
 * Same shape as XmlMatchGetParam, with a request id in place of the match id. Both the nested
 * listOption and the matchReqId are optional, and each is null when omitted.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqGetParam", strict = false)
public class XmlMatchReqGetParam extends XmlApiParam {
    @Element(name = "listOption", required = false)
    public XmlListOption listOption;

    @Attribute(name = "matchReqId", required = false)
    public Long matchReqId;
}
