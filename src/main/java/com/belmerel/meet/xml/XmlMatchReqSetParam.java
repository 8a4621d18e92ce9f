/*
 * Maps a matchReqSetParam request with a required matchId-style matchReqId and optional highlight
 * and status attributes, all in the namespace set by @Namespace; because strict is false, unknown
 * attributes or child elements are skipped when reading.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "matchReqSetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMatchReqSetParam extends XmlApiParam {
    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;

    @Attribute(name = "highlight", required = false)
    public Boolean highlight;

    @Attribute(name = "status", required = false)
    public String status;
}
