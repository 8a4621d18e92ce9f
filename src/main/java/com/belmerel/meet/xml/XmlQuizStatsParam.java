/*
 * Simple XML mapping for the quizStatsParam request element; because strict is false, undeclared
 * attributes and children are skipped when reading.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "quizStatsParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlQuizStatsParam extends XmlApiParam {
    /**
     * Required, so reading or writing fails if quizId is absent or null.
     */
    @Attribute(name = "quizId", required = true)
    public Long quizId;
}
