/*
 * Maps a quizRandParam request whose single optional excludedQuizId is left out of the written
 * element when null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizRandParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizRandParam extends XmlApiParam {
    @Attribute(name = "excludedQuizId", required = false)
    public Long excludedQuizId;
}
