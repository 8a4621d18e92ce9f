package com.welvinor.doubleviewpager;

public final class R {}
