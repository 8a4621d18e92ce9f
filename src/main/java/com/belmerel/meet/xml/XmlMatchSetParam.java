/*
 * Maps a matchSetParam request that names one match by its required matchId and may carry a
 * highlight flag; a null highlight is left out of the element when it is written.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "matchSetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMatchSetParam extends XmlApiParam {
    @Attribute(name = "matchId", required = true)
    public Long matchId;

    @Attribute(name = "highlight", required = false)
    public Boolean highlight;
}
