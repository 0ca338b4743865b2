/*
 * Drives the login screen through its views. The code button is enabled at 11 digits but not 10,
 * sends an SMS that SmsGateway lets the test read, and then counts down. The login button needs 11
 * digits and a 6-digit code. A right code opens the story list and keeps the user; a wrong one is
 * refused with a toast.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import backend.SmsGateway;

import com.calvetix.kaishutraditional.player.PlayerActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the SMS code and logging in. */
public class LoginTest extends AppTest {

	private EditText phone(LoginActivity login) {
		return (EditText) login.findViewById(R.id.phone_edittext);
	}

	private EditText code(LoginActivity login) {
		return (EditText) login.findViewById(R.id.captcha_edittext);
	}

	private Button codeButton(LoginActivity login) {
		return (Button) login.findViewById(R.id.captcha_btn);
	}

	private Button loginButton(LoginActivity login) {
		return (Button) login.findViewById(R.id.login_btn);
	}

	/** Asks for a code for that number and returns the SMS the phone got. */
	private String requestCode(LoginActivity login, String mobile) throws Exception {
		phone(login).setText(mobile);
		codeButton(login).performClick();
		waitForToast("短信码发送成功");
		List<String> sms = SmsGateway.messages(mobile);
		return sms.get(sms.size() - 1);
	}

	@Test
	public void codeButtonSendsSmsAndCountsDown() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Ten digits, one short, so the code button stays disabled.
		phone(login).setText("1380000000");
		assertFalse(codeButton(login).isEnabled());
		phone(login).setText("13800000001");
		assertTrue(codeButton(login).isEnabled());
		String sms = requestCode(login, "13800000001");
		// The SMS body is the bare six-digit code.
		assertTrue(sms.matches("\\d{6}"));
		// Once sent, the button text becomes a countdown in seconds.
		assertTrue(codeButton(login).getText().toString().matches("\\d+秒后获取"));
	}

	@Test
	public void serverRefusalIsToasted() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// A malformed number; its refusal must reach the user as a toast.
		phone(login).setText("1380000000x");
		codeButton(login).performClick();
		waitForToast("手机号码格式不正确");
	}

	@Test
	public void loginButtonNeedsElevenAndSix() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		phone(login).setText("13800000002");
		// Five digits, one short of a code, so login stays disabled.
		code(login).setText("12345");
		assertFalse(loginButton(login).isEnabled());
		code(login).setText("123456");
		assertTrue(loginButton(login).isEnabled());
		phone(login).setText("1380000000");
		assertFalse(loginButton(login).isEnabled());
		phone(login).setText("13800000002");
		assertTrue(loginButton(login).isEnabled());
	}

	@Test
	public void loginOpensStoryListAndKeepsUser() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		String sms = requestCode(login, "13800000003");
		codeButton(login).performClick(); // ignored while counting down
		code(login).setText(sms);
		loginButton(login).performClick();
		waitForToast("登陆成功");
		Intent opened = nextStarted();
		assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("传统故事", opened.getStringExtra("openTitle"));
		// The login screen closes itself once it opens the list.
		assertTrue(login.isFinishing());
		assertTrue(app.isLogin());
		assertTrue(app.user.getUser_id().length() > 0);
		// Still one SMS despite the second tap, proving the countdown blocked it.
		assertEquals(1, SmsGateway.messages("13800000003").size());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		String sms = requestCode(login, "13800000004");
		// Picks a code that must differ from the one sent, whichever it was.
		code(login).setText(sms.equals("000000") ? "111111" : "000000");
		// Clears the toast from the code request, so only toasts after the login tap are seen.
		ShadowToast.reset();
		loginButton(login).performClick();
		waitForToast("验证码错误");
		// A refused login starts no activity.
		assertNull(nextStarted());
		assertFalse(app.isLogin());
	}
}
