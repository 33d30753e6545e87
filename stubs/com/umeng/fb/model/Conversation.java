/*
 * Stand-in for the umeng feedback SDK's conversation: the user's messages and the replies, kept in memory.
 */
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private final List<Reply> replies = new ArrayList<Reply>();

	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content, Reply.TYPE_USER_REPLY));
	}
}
