/*
 * Maps an empty "chatEndOk" element; with strict false, any content in it is ignored.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatEndOk", strict = false)
public class XmlChatEndOk {
}
