/*
 * Maps the matchSetOk reply, which carries a required matchId and an optional highlight flag;
 * reading throws when matchId is absent, while a missing highlight stays null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "matchSetOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMatchSetOk {
    @Attribute(name = "matchId", required = true)
    public Long matchId;

    @Attribute(name = "highlight", required = false)
    public Boolean highlight;
}
