/*
 * Maps one "answer" element with two required attributes, quizId and answer. Reading throws if
 * either is missing, and unknown attributes are ignored.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "answer", strict = false)
public class XmlAnswerGroup {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    @Attribute(name = "answer", required = true)
    public Integer answer;
}
