/*
 * Two public string buffers that callers read and write directly; both start null.
 */
package com.pelletia.ledo.util;

public class SendQueue {
	public String first_buffer;
	public String second_buffer;
}
