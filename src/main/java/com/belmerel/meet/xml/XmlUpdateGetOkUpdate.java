/*
 * Simple XML mapping for one update child of updateGetOk; creationTime and updateId must be
 * present, and the rest may be missing.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "update", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUpdateGetOkUpdate {
    /**
     * Optional attributes stay null when absent, so readers must null-check apiVersion,
     * description and title.
     */
    @Attribute(name = "apiVersion", required = false)
    public Double apiVersion;
    /**
     * Kept as the raw attribute text; no date parsing happens here.
     */
    @Attribute(name = "creationTime", required = true)
    public String creationTime;
    @Attribute(name = "description", required = false)
    public String description;
    @Attribute(name = "title", required = false)
    public String title;
    @Attribute(name = "updateId", required = true)
    public Integer updateId;
}
