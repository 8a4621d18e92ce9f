/*
 * Adds a required host user id and an optional message; a null message is left out of the written
 * element.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqNewParam", strict = false)
public class XmlMatchReqNewParam extends XmlApiParam {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;

    @Attribute(name = "msg", required = false)
    public String msg;
}
