/*
 * Posts one comment. The send button calls sendComment, which trims the text, refuses an empty one
 * with a toast, and posts media id, content, user id and token as JSON to the comment-add path
 * through RestClient. The reply's own code decides the outcome: 200 toasts and closes the editor,
 * and anything else shows the server's msg.
 */
package com.calvetix.kaishutraditional;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.calvetix.kaishutraditional.tools.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment editor for the story given as the "storyId" extra. The comment is posted as the
 * logged-in user.
 */
public class WriteCommentActivity extends Activity {
	private MyApplication application;
	private String storyId;
	private EditText commentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication) getApplication();
		setContentView(R.layout.activity_write_comment);
		storyId = getIntent().getStringExtra("storyId");
		commentText = (EditText) findViewById(R.id.comment_edittext);
		findViewById(R.id.send_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	public void sendComment() {
		String content = commentText.getText().toString().trim();
		// Text of only spaces trims to length 0 and stops here, so no request is sent.
		if (content.length() == 0) {
			Toast.makeText(getApplicationContext(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("media_id", storyId);
			json.put("content", content);
			// application.user must already be set by a login, or this dereference throws before
			// any request is made.
			json.put("user_id", application.user.getUser_id());
			json.put("token", application.token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String url = application.getDataUrl("/res/media/comment/add");
		RestClient.post(getApplicationContext(), url, json, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					// An HTTP success is not enough: the body's code field must be 200 for the
					// comment to count.
					if (200 == code) {
						Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						String msg = response.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Only a toast; the editor stays open with its text, so the user can tap send
				// again.
				Toast.makeText(getApplicationContext(), "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
