/*
 * Maps the mediaGetOk reply as a bare sequence of media elements.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "mediaGetOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMediaGetOk {
    /**
     * Because the list is inline, each media element sits directly under the root with no wrapper,
     * and an empty reply still reads because the list is not required.
     */
    @ElementList(name="media", inline=true, required = false)
    public ArrayList<XmlMedia> medias;
}
