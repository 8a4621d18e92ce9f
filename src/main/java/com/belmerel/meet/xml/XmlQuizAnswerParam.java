/*
 * Maps a quizAnswerParam request naming one quiz by its required quizId, with an optional
 * listOption child of type XmlListOption, the same child XmlPromotionGetParam carries.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizAnswerParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizAnswerParam extends XmlApiParam {
    @Attribute(name = "quizId", required = true)
    public Long quizId;

    @Element(name = "listOption", required = false)
    public XmlListOption listOption;
}
