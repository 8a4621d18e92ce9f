/*
 * Maps one quiz entry of the list in XmlQuizMoveOk.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "quiz", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizMoveQuiz {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    /**
     * The field is named newIndex but reads and writes the attribute index, so the XML never
     * contains a newIndex attribute.
     */
    @Attribute(name = "index", required = true)
    public Integer newIndex;
}
