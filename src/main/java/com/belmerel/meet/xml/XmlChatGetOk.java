/*
 * Maps "chatGetOk": a required match id plus inline "chat" children read into XmlChat entries.
 * With no children the list field remains null.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatGetOk", strict = false)
public class XmlChatGetOk {
    @ElementList(inline = true, name = "chat", required = false)
    public ArrayList<XmlChat> chats;

    @Attribute(name = "matchId", required = true)
    public Long matchId;
}
