/*
 * Maps the quizMoveOk reply, which holds a required quizModTime string and an inline list of quiz
 * elements read as XmlQuizMoveQuiz, each pairing a quizId with an index.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizMoveOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizMoveOk {
    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;

    @ElementList(inline=true, name="quiz", required = false)
    public ArrayList<XmlQuizMoveQuiz> quizs;
}
