/*
 * Maps the mediaGetParam request element, which adds no attributes or children of its own to
 * XmlApiParam.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "mediaGetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMediaGetParam extends XmlApiParam {
}
