package com.calvetix.kaishutraditional;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

/**
 * The back-key dialog of the player: cancel, keep playing in the background, or exit.
 */
public class ExitDialog extends Dialog {
	public Button cancelBtn;
	public Button minBtn;
	public Button exitBtn;

	public ExitDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		minBtn = (Button) findViewById(R.id.minBtn);
		exitBtn = (Button) findViewById(R.id.exitBtn);
	}
}
