/*
 * Maps one quiz element, read as an entry of XmlQuizGetOk, with its id, position index, body text
 * and correctAnswer number.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quiz", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuiz {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    /**
     * This is the only optional attribute, so it alone may be null after a successful read.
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
