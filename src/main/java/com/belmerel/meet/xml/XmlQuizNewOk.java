/*
 * Maps the quizNewOk reply, which repeats the four quiz attributes of XmlQuizNewParam and adds a
 * quizId and a quizModTime string.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizNewOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizNewOk {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;

    /**
     * Only refQuizId is optional here; every other attribute must be present, or reading throws.
     */
    @Attribute(name = "refQuizId", required = false)
    public Long refQuizId;

    @Attribute(name = "index", required = true)
    public Integer index;

    @Attribute(name = "body", required = true)
    public String body;

    @Attribute(name = "correctAnswer", required = true)
    public Integer correctAnswer;
}
