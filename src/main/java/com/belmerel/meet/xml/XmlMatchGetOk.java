/*
 * Maps "matchGetOk" as a sequence of inline "match" children read into XmlMatch. An element with
 * no children leaves the list null.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchGetOk", strict = false)
public class XmlMatchGetOk {
    @ElementList(inline = true, name = "match", required = false)
    public ArrayList<XmlMatch> matchs;
}
