/*
 * Stand-in for the umeng feedback SDK (an outside service this machine cannot reach):
 * one local conversation, no server.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private static final Conversation defaultConversation = new Conversation();

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		return defaultConversation;
	}

	/** Would fetch new replies from the feedback server; there is none here. */
	public void sync() {
	}
}
