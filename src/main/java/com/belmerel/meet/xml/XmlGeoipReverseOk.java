/*
 * Maps "geoipReverseOk": required latitude, longitude and country code, plus an optional city name
 * that is null when absent. The coordinates are Doubles, so a non-numeric attribute fails the
 * read.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "geoipReverseOk", strict = false)
public class XmlGeoipReverseOk {
    @Attribute(name = "locLat", required = true)
    public Double locLat;

    @Attribute(name = "locLong", required = true)
    public Double locLong;

    @Attribute(name = "countryCode", required = true)
    public String countryCode;

    @Attribute(name = "cityName", required = false)
    public String cityName;
}
