/*
 * Simple XML mapping for the userLoginParam request, with one optional child element per login
 * method plus Android client details, and optional apiVersion and language attributes.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * When writing, child elements follow the Order list rather than field order, and null children
 * are left out; nothing here requires exactly one login method to be set.
 */
@Root(name = "userLoginParam", strict = false)
@Namespace(reference = "https://www.chatapp.example")
@Order(elements = {"coovilmeet", "facebook", "google", "kakao", "naver", "android"})
public class XmlUserLoginParam extends XmlApiParam {
    @Attribute(name = "apiVersion", required = false)
    public Double apiVersion;
    @Element(name = "android", required = false)
    public XmlUserLoginParamAndroid android;
    @Element(name = "coovilmeet", required = false)
    public XmlUserLoginParamCoovilmeet coovilmeet;
    @Element(name = "facebook", required = false)
    public XmlUserLoginParamFacebook facebook;
    @Element(name = "google", required = false)
    public XmlUserLoginParamGoogle google;
    @Element(name = "kakao", required = false)
    public XmlUserLoginParamKakao kakao;
    @Attribute(name = "langCode", required = false)
    public String langCode;
    @Attribute(name = "localizedLang", required = false)
    public String localizedLang;
    @Element(name = "naver", required = false)
    public XmlUserLoginParamNaver naver;
}
