/*
 * Extends the common parameter base with a required host user id and a list of answer entries.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "answerGroupNewParam", strict = false)
public class XmlAnswerGroupNewParam extends XmlApiParam {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;

    /**
     * Inline means each XmlAnswerGroup appears as a direct "answer" child with no wrapping
     * element. With no such children the list stays null.
     */
    @ElementList(inline = true, name = "answer", required = false)
    public ArrayList<XmlAnswerGroup> answers;
}
