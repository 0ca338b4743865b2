/*
 * Drives phone-number login by SMS code. Two text watchers enable the code button once the phone
 * field holds 11 characters, and enable the login button once the code field also holds 6. The
 * code button starts a 60-second countdown and asks the server to text a code. Login posts the
 * phone and code; on success a second request fetches the user profile, which is stored in the
 * shared application object before the player screen opens and this one finishes. The countdown
 * runs on a Timer thread and reaches the UI only through captchaHandler messages, whose what field
 * carries the seconds left.
 */
package com.calvetix.kaishutraditional;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.calvetix.kaishutraditional.tools.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private MyApplication application;
	private EditText phoneText;
	private Button captchaBtn;
	private Button loginBtn;
	/**
	 * Seconds left in the current countdown; zero or less means a new code may be requested, which
	 * is what captchaBtnClick checks.
	 */
	private int captchaCount;
	private Timer captchaTimer;
	private EditText captchaText;
	/**
	 * Static, so it holds the handler made by the latest onCreate; the timer task posts to it so
	 * the button is updated on the main thread.
	 */
	private static Handler captchaHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication)this.getApplication();
		setContentView(R.layout.activity_login);

		phoneText = (EditText)findViewById(R.id.phone_edittext);
		phoneText.setFocusable(true);
		phoneText.setFocusableInTouchMode(true);
		phoneText.requestFocus();
		phoneText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				String phoneStr = s.toString();
				// captchaText is assigned later in onCreate, but this watcher only fires on edits
				// after onCreate returns, so the field is set by then.
				String captchaStr = captchaText.getText().toString();
				// Only the length is checked, so any 11 characters count as a phone number. The
				// login button also needs a 6-character code, and it is disabled as soon as the
				// phone length moves away from 11.
				if (11 == phoneStr.length()){
					captchaBtn.setEnabled(true);
					captchaBtn.setBackgroundResource(R.drawable.captcha_btn_able);
					captchaBtn.setTextColor(Color.parseColor("#ffffff"));
					if (6==captchaStr.length()){
						loginBtn.setEnabled(true);
					}
				} else {
					captchaBtn.setEnabled(false);
					captchaBtn.setBackgroundResource(R.drawable.captcha_btn_disable);
					captchaBtn.setTextColor(Color.parseColor("#4ab19a"));
					loginBtn.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		captchaCount=0;
		captchaBtn = (Button)findViewById(R.id.captcha_btn);
		captchaBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				captchaBtnClick();
			}
		});
		// msg.what is the number of seconds remaining: a positive value shows the greyed countdown
		// label, and zero restores the normal look and text. The enabled state is not touched
		// here; captchaCount is what blocks repeat requests.
		captchaHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (msg.what > 0){
					captchaBtn.setBackgroundResource(R.drawable.captcha_btn_disable);
					captchaBtn.setTextColor(Color.parseColor("#4ab19a"));
					captchaBtn.setText(String.valueOf(msg.what)+"秒后获取");
				} else {
					captchaBtn.setBackgroundResource(R.drawable.captcha_btn_able);
					captchaBtn.setTextColor(Color.parseColor("#ffffff"));
					captchaBtn.setText("获取验证码");
				}
				super.handleMessage(msg);
			}
		};
	
		loginBtn = (Button)findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loginBtnClick();
			}
		});
		
		captchaText = (EditText)findViewById(R.id.captcha_edittext);
		captchaText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				String phoneStr = phoneText.getText().toString();
				String captchaStr=s.toString();
				// Mirrors the phone watcher so the login button tracks edits to either field.
				if (11==phoneStr.length() && 6==captchaStr.length()){
					loginBtn.setEnabled(true);
					System.out.println("loginBtn enable");
				} else {
					loginBtn.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
	}
	
	/**
	 * Re-checks both lengths because the button state alone is not relied on. The code is sent
	 * under the password key. A response code of 200 yields result.token.user_id and access_token,
	 * which feed requestUserInfo. Any other code shows the server's msg as a toast, and transport
	 * failures show a generic network toast.
	 */
	public void loginBtnClick(){
		String phoneStr = phoneText.getText().toString();
		String captchaStr=captchaText.getText().toString();
		if (11==phoneStr.length() && 6==captchaStr.length()){
			JSONObject json = new JSONObject();
			try {
				json.put("mobile", phoneStr);
				json.put("password", captchaStr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Login uses the login host while requestUserInfo uses the data host; both switch
			// together with the test-mode flag in MyApplication.
			String loginUrl = application.getLoginUrl("/user/login");
			RestClient.post(getApplicationContext(), loginUrl, json, new JsonHttpResponseHandler(){
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	System.out.println(statusCode);
			    	try {
						// If code is missing, getInt throws JSONException; the user then sees
						// nothing and the stack trace is only printed.
						int code = response.getInt("code");
						if (200==code){
							JSONObject resultObj = response.getJSONObject("result").getJSONObject("token");
							String userId = resultObj.getString("user_id");
							String token = resultObj.getString("access_token");
							requestUserInfo(userId, token);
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
			        Toast.makeText(getApplicationContext(), "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
			    }
			});
		}
	}
	
	/**
	 * token is final because the anonymous handler reads it after the request returns, to store it
	 * with the profile.
	 */
	public void requestUserInfo(String user_id, final String token){
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", user_id);
			json.put("token", token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String userInfoUrl = application.getDataUrl("/user/index");
		RestClient.post(getApplicationContext(), userInfoUrl, json, new JsonHttpResponseHandler(){
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    	try {
		    		int code = response.getInt("code");
		    		System.out.println(response);
		    		if (200==code){
		    			// The user_info object is kept as JSON text; setUserInfo both parses it
		    			// into the user bean and persists it so later launches can restore it.
		    			JSONObject resultObj = response.getJSONObject("result").getJSONObject("user_info");
		              	String userBeanStr = resultObj.toString();
		              	application.setUserInfo(userBeanStr, token);
		              	Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_SHORT).show();
		              	
		              	// Opens the player on a fixed category list, with the same title, URL and
		              	// parameter array that the menu's album entry uses. It then finishes so
		              	// that Back does not return to login.
		              	Intent intent = new Intent();
		      			intent.setClass(LoginActivity.this, PlayerActivity.class);
		      			intent.putExtra("openTitle", "传统故事");
		      			intent.putExtra("openUrl", "/res/show_category/media/list");
		      			intent.putExtra("openParams", "[\"100016100001\",\"100016100002\",\"100016100003\",\"100016100004\",\"100016100005\",\"100016100006\",\"100016100007\",\"100016100008\",\"100016100009\"]");
		      			startActivity(intent);
		      			finish();
		      			// A countdown still running would keep this finished screen alive.
		      			if (captchaTimer != null) {
		      				captchaTimer.cancel();
		      			}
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
		        Toast.makeText(getApplicationContext(), "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	/**
	 * Does nothing while a countdown runs or while the phone field is not 11 characters long.
	 * Otherwise it starts the countdown before sending the SMS request, so the button stays locked
	 * even if the request fails.
	 */
	public void captchaBtnClick(){
		String phoneStr = phoneText.getText().toString();
		if (captchaCount <= 0 && 11==phoneStr.length()){
			captchaCount=60;
			captchaTimer = new Timer();
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					Message message = new Message();
					// Runs on the Timer thread. With captchaCount at 60, the first run fires at
					// once and posts 59, then one run follows per second. The sixtieth run, at
					// about 59 seconds, drops the count to 0, posts 0 to restore the button and
					// cancels the timer.
					captchaCount -- ;
					if (captchaCount > 0){
						message.what = captchaCount;
						captchaHandler.sendMessage(message);
					} else {
						// Clamps to zero so that the check in captchaBtnClick passes on the next
						// click.
						captchaCount = 0;
						message.what = captchaCount;
						captchaHandler.sendMessage(message);
						captchaTimer.cancel();
					}
				}
			};
			captchaTimer.schedule(task, 0, 1000);
			
			// The SMS request goes to the login host; its outcome is only shown as a toast and
			// never stops or resets the countdown.
			String url = application.getLoginUrl("/sys/send_sms");
			JSONObject json = new JSONObject();
			try {
				json.put("mobile", phoneStr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			RestClient.post(getApplicationContext(), url, json, new JsonHttpResponseHandler(){
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	try { 
						System.out.println(response.toString());
						int code = response.getInt("code");
			    		if (200==code){
			              	Toast.makeText(getApplicationContext(), "短信码发送成功", Toast.LENGTH_SHORT).show();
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
			        Toast.makeText(getApplicationContext(), "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
			    }
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Page start and resume are reported here and the matching end and pause in onPause, so
	    // analytics for this screen stay paired.
	    MobclickAgent.onPageStart("LoginActivity");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("LoginActivity");
	    MobclickAgent.onPause(this);
	}
	
}
