package com.synolix.niraliprakashan.data;

/**
 * A store banner; the store screen shows none yet.
 */
public class BannerItem {
}
