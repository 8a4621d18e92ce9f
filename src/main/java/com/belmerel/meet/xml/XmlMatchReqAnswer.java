/*
 * Maps an "answer" element that shares its name with XmlAnswerGroup but also requires body, index
 * and correctAnswer. Which class reads a given element depends on the list type declared for it.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "answer", strict = false)
public class XmlMatchReqAnswer {
    @Attribute(name = "correctAnswer", required = true)
    public Integer correctAnswer;

    @Attribute(name = "quizId", required = true)
    public Long quizId;

    @Attribute(name = "body", required = true)
    public String body;

    @Attribute(name = "index", required = true)
    public Integer index;

    @Attribute(name = "answer", required = true)
    public Integer answer;
}
