/*
 * Maps the quizAnswerOk reply, which holds the required quizId and an inline list of answer
 * elements, each read as an XmlQuizAnswerOkAnswer.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizAnswerOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizAnswerOk {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    /**
     * The list is not required, so a reply with no answer elements still reads.
     */
    @ElementList(inline=true, name="answer", required = false)
    public ArrayList<XmlQuizAnswerOkAnswer> answers;
}
