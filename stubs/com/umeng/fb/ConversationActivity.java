/*
 * Stand-in for the umeng feedback SDK's conversation screen: a plain screen that lists
 * the default conversation and sends what the user types into it.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

public class ConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Conversation conversation = new FeedbackAgent(this).getDefaultConversation();
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView list = new TextView(this);
		final EditText input = new EditText(this);
		Button send = new Button(this);
		send.setText("Send");
		layout.addView(list);
		layout.addView(input);
		layout.addView(send);
		setContentView(layout);
		show(list, conversation);
		send.setOnClickListener(v -> {
			if (input.getText().length() > 0) {
				conversation.addUserReply(input.getText().toString());
				input.setText("");
				show(list, conversation);
			}
		});
	}

	private void show(TextView list, Conversation conversation) {
		StringBuilder sb = new StringBuilder();
		for (Reply reply : conversation.getReplyList()) {
			sb.append(reply.content).append('\n');
		}
		list.setText(sb);
	}
}
