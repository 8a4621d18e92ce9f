/*
 * Simple XML mapping for the updateGetParam request, whose only own attribute is an optional
 * apiVersion.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateGetParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUpdateGetParam extends XmlApiParam {
    /**
     * Left out of the written element when null.
     */
    @Attribute(name = "apiVersion", required = false)
    public Double apiVersion;
}
