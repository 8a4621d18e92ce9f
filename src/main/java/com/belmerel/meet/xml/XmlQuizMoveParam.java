/*
 * Maps a quizMoveParam request that places one quiz, given by quizId, at newIndex; both attributes
 * are required, so writing either as null throws.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizMoveParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizMoveParam extends XmlApiParam {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    @Attribute(name = "newIndex", required = true)
    public Integer newIndex;
}
