/*
 * Maps "matchReqGetOk" as inline "matchReq" children read into XmlMatchReq. An element without any
 * leaves the list null.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqGetOk", strict = false)
public class XmlMatchReqGetOk {
    @ElementList(inline = true, name = "matchReq", required = false)
    public ArrayList<XmlMatchReq> matchReqs;
}
