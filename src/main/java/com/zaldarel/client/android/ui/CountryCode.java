package com.zaldarel.client.android.ui;

/**
 * Lower-case names match the two-letter ISO 3166 country codes.
 */
public enum CountryCode
{
    au,    // Australia
    bh,    // Bahrain
    br,    // Brazil
    ca,    // Canada
    de,    // Germany
    es,    // Spain
    fr,    // France
    gb,    // United Kingdom
    hk,    // Hong Kong
    id,    // Indonesia
    ie,    // Ireland
    /**
     * A Java keyword only in upper case, so "in" is a legal constant name.
     */
    in,    // India
    jp,    // Japan
    kr,    // Republic of Korea
    mx,    // Mexico
    my,    // Malaysia
    nl,    // Netherlands
    pl,    // Poland
    se,    // Sweden
    sg,    // Singapore
    tw,    // Taiwan
    us,    // United States
    za    // South Africa
}
