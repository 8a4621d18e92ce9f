/*
 * Maps the "answerGroupNewOk" element, whose two ids are both required. Reading throws if either
 * attribute is absent, and extra attributes and children are skipped.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "answerGroupNewOk", strict = false)
public class XmlAnswerGroupNewOk {
    @Attribute(name = "answerGroupId", required = true)
    public Long answerGroupId;

    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;
}
