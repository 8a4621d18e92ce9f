/*
 * Maps a quizDelParam request that names one quiz by a required Long quizId; writing it with
 * quizId null throws.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizDelParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizDelParam extends XmlApiParam {
    @Attribute(name = "quizId", required = true)
    public Long quizId;
}
