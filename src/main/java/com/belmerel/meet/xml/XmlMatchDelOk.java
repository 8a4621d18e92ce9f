/*
 * Maps "matchDelOk", which echoes a required match id; reading fails without it.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchDelOk", strict = false)
public class XmlMatchDelOk {
    @Attribute(name = "matchId", required = true)
    public Long matchId;
}
