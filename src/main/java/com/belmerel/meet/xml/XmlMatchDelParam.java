/*
 * Adds a required match id to the inherited base attributes of the "matchDelParam" element.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchDelParam", strict = false)
public class XmlMatchDelParam extends XmlApiParam {
    @Attribute(name = "matchId", required = true)
    public Long matchId;
}
