package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends BrowserTest {

    @Test
    public void loadsTheLaunchAddressAddingHttpWhenItHasNoScheme() {
        start("example.org/page");
        assertEquals("http://example.org/page", loaded());
        // An existing https scheme stays unchanged.
        start("https://example.net/");
        assertEquals("https://example.net/", loaded());
    }
}
