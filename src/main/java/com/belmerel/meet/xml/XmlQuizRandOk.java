/*
 * Maps the quizRandOk reply, in which body and correctAnswer are required and both ids are
 * optional.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizRandOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizRandOk {
    /**
     * Both ids may be null after reading, so callers must not unbox them without a check.
     */
    @Attribute(name = "quizId", required = false)
    public Long quizId;

    @Attribute(name = "refQuizId", required = false)
    public Long refQuizId;

    @Attribute(name = "body", required = true)
    public String body;

    @Attribute(name = "correctAnswer", required = true)
    public Integer correctAnswer;
}
