/*
 * Intent-extra keys shared by the screens, also reused as POST parameter names.
 */
package com.hr.emails;

public class Const {
    public static final String SEARCH = "SEARCH";
    public static final String CITY = "CITY";
    public static final String PAGE = "PAGE";
}
