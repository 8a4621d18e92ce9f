/*
 * Maps a quizNewParam request with the fields of a new quiz: an optional refQuizId and a required
 * index, body and correctAnswer. It has no quizId, which XmlQuizNewOk carries.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizNewParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizNewParam extends XmlApiParam {
    @Attribute(name = "refQuizId", required = false)
    public Long refQuizId;

    @Attribute(name = "index", required = true)
    public Integer index;

    @Attribute(name = "body", required = true)
    public String body;

    @Attribute(name = "correctAnswer", required = true)
    public Integer correctAnswer;
}
