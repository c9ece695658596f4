/*
 * Pairs a web view with an integer index.
 */
package com.zaltatra.mbm;

public class TabEntry {
	public MbmWebView webView;
	public int index;
}
