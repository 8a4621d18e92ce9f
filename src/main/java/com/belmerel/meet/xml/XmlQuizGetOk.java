/*
 * Maps the reply listing quizzes for one host, with a required hostUserId, a required quizModTime
 * string and an inline list of XmlQuiz entries, each a quiz element under the root.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Its root name is quizGetOk, the answer to quizGetParam.
 */
@SuppressWarnings("unused")
@Root(name = "quizGetOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizGetOk {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;

    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;

    /**
     * The list is optional, so a reply with no quiz elements still reads.
     */
    @ElementList(inline=true, name="quiz", required = false)
    public ArrayList<XmlQuiz> quizs;
}
