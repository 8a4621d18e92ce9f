/*
 * Maps "matchReqNewOk": the host user id, the new request id and its status string are all
 * required, so reading fails if any is missing.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReqNewOk", strict = false)
public class XmlMatchReqNewOk {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;

    @Attribute(name = "status", required = true)
    public String status;

    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;
}
