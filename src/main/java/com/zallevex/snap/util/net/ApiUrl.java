package com.zallevex.snap.util.net;

/**
 * {@link UrlBuilder} under the name PlaybackFragment uses.
 */
public class ApiUrl extends UrlBuilder {
}
