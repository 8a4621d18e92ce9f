/*
 * Maps a "keyword" element whose value is held in its text content rather than in an attribute.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "keyword", strict = false)
public class XmlKeyword {
    @Text
    String text;

    /**
     * Sets the text that forms the element body.
     */
    public XmlKeyword(String text) {
        this.text = text;
    }
}
