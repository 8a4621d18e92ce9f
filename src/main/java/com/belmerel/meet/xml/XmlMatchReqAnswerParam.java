/*
 * Adds only a required matchReqId to the inherited base attributes under the "matchReqAnswerParam"
 * root.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqAnswerParam", strict = false)
public class XmlMatchReqAnswerParam extends XmlApiParam {
    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;
}
