/*
 * Maps the quizDelOk reply, which holds a quizId and a quizModTime string; both are required, so
 * reading fails if either is absent.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizDelOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizDelOk {
    @Attribute(name = "quizId", required = true)
    public Integer quizId;

    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;
}
