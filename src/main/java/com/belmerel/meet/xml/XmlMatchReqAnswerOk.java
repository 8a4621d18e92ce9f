/*
 * Maps "matchReqAnswerOk": a required request id and inline "answer" children read as
 * XmlMatchReqAnswer, each needing all five of its attributes. With no children, the list is null.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqAnswerOk", strict = false)
public class XmlMatchReqAnswerOk {
    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;

    @ElementList(inline = true, name = "answer", required = false)
    public ArrayList<XmlMatchReqAnswer> answers;
}
