/*
 * Pairs a reply's text result with its numeric status code.
 */
package org.norredex.util;

public class HTTPReply
{
	public String result;
	public int code;
}
