/*
 * Paging options nested in get parameters; with no root declared, the element takes its name from
 * the enclosing field.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class XmlListOption {
    /**
     * Starts at 100, a value that is kept when the attribute is absent on read.
     */
    @Attribute(name = "maxItems", required = false)
    public Integer maxItems = 100;

    @Element(name = "itemsAfter", required = false)
    public String itemsAfter;

    @Element(name = "itemsBefore", required = false)
    public String itemsBefore;

    @Element(name = "itemsOffset", required = false)
    public Integer itemsOffset;
}
