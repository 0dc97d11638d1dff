package com.zallevex.snap.util.net;

/**
 * {@link UrlBuilder} under the name the music and code-login screens use.
 */
public class ApiUrls extends UrlBuilder {
}
