/*
 * Maps the "apiError" element, which carries a required api name and reason plus an optional extra
 * string that is null when absent.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "apiError", strict = false)
public class XmlApiError {
    @Attribute(name = "apiName", required = true)
    public String apiName;

    @Attribute(name = "errorExtra", required = false)
    public String errorExtra;

    @Attribute(name = "errorReason", required = true)
    public String errorReason;
}
