/*
 * Defines the names of the eight socket option keys that HttpClientUtils reads from a Properties
 * object. ALL_KEYS lists every one of them, so the lookup that gathers these options can fetch all
 * of them in one call.
 */
package org.altevo.http.utils;

public class HttpClientConstants {
	public static final String SO_TIMEOUT      = "soTimeout";
	public static final String SO_REUSE_ADDRESS = "soReuseAddress";
	public static final String SO_LINGER       = "soLinger";
	public static final String SO_KEEP_ALIVE   = "soKeepAlive";
	public static final String TCP_NO_DELAY    = "tcpNoDelay";
	public static final String SND_BUF_SIZE    = "sndBufSize";
	public static final String RCV_BUF_SIZE    = "rcvBufSize";
	public static final String BACKLOG_SIZE    = "backlogSize";
	
	public static final String[] ALL_KEYS = new String[] { SO_TIMEOUT, SO_REUSE_ADDRESS, SO_LINGER, SO_KEEP_ALIVE,  TCP_NO_DELAY, SND_BUF_SIZE, RCV_BUF_SIZE, BACKLOG_SIZE};
}
