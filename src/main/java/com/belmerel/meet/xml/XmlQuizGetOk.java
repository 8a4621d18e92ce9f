package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Its root name is quizMoveOk, the same as XmlQuizMoveOk.
 */
@SuppressWarnings("unused")
@Root(name = "quizMoveOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizGetOk {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;

    /**
     * Required modification timestamp, kept as text.
     */
    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;

    /**
     * Inline quiz list; it is null when no quiz elements are present.
     */
    @ElementList(inline=true, name="quiz", required = false)
    public ArrayList<XmlQuiz> quizs;
}
