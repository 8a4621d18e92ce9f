/*
 * Maps "matchReqSetOk": only the request id is required. Highlight and status are optional and
 * read as null when absent, so callers must null-check them.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqSetOk", strict = false)
public class XmlMatchReqSetOk {
    @Attribute(name = "highlight", required = false)
    public Boolean highlight;

    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;

    @Attribute(name = "status", required = false)
    public String status;
}
