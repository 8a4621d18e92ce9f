/*
 * Carries only the inherited base attributes under the "chatEndParam" root name.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatEndParam", strict = false)
public class XmlChatEndParam extends XmlApiParam {
}
