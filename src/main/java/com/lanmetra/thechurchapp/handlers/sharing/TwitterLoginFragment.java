/*
 * Collects a Twitter username and password, authenticates through TwitterClient, and on success
 * relaunches the Twitter handler flagged as authenticated before finishing its own activity.
 * Results come back through the EventListener callbacks: for "authentication_task", onEvent is
 * treated as failure and onEventWithData as success. If the client already reports an
 * authenticated session when the view is created, the form is skipped.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.EventListener;
import com.lanmetra.util.TwitterClient;

public class TwitterLoginFragment extends HandlerFragment implements EventListener
{
	private TwitterClient authenticator;

	public TwitterLoginFragment()
	{
		super();
	}

	/**
	 * Android recreates fragments through the public no-argument constructor, which leaves the
	 * handler unset; the lint check is suppressed for this handler-taking one.
	 */
	@SuppressLint("ValidFragment")
	public TwitterLoginFragment(TwitterHandler handler)
	{
		super(handler);
	}

	private void setupCloseButton()
	{
		final TwitterLoginFragment myself = this;

		ImageButton closeButton = (ImageButton) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				myself.dismiss();
			}
		});
	}

	private void setSpinnerVisibility(int visibility)
	{
		ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}

	private void setFieldText(int id, String text)
	{
		EditText field = (EditText) findViewById(id);
		field.setText(text);
	}

	private String getFieldText(int id)
	{
		EditText field = (EditText) findViewById(id);
		String text = field.getText().toString().trim();
		return text;
	}

	private void setupLoginButton()
	{
		final TwitterLoginFragment myself = this;

		Button loginButton = (Button) findViewById(R.id.login_button);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				myself.setSpinnerVisibility(View.VISIBLE);
				myself.attemptLogin();
			}
		});
	}

	/**
	 * Both fields are trimmed, so leading or trailing spaces in the password are dropped before
	 * they are sent.
	 */
	private void attemptLogin()
	{
		String username = getFieldText(R.id.username);
		String password = getFieldText(R.id.password);

		authenticator.setXAuthUsername(username);
		authenticator.setXAuthPassword(password);
		authenticator.authenticate();
	}

	private void onLoginSuccess()
	{
		// Setting the flag before navigating lets the relaunched handler's getFragment choose the
		// tweet fragment instead of this one.
		TwitterHandler twitterHandler = (TwitterHandler) handler;
		twitterHandler.setAuthenticated(true);
		twitterHandler.navigate(getActivity());
		dismiss();
	}

	private void dismiss()
	{
		setSpinnerVisibility(View.GONE);
		// Finishes the host activity, closing the whole login screen rather than only this
		// fragment.
		getActivity().finish();
	}

	@Override
	public void onEvent(String e)
	{
		// The spinner is hidden for every event, but only an authentication failure shows the
		// alert and clears the password, leaving the username for a retry.
		setSpinnerVisibility(View.GONE);

		if (e.equals("authentication_task"))
		{
			String title = getString(R.string.login_failed);
			String instructions = getString(R.string.login_failed_instructions);
			AppInfo.showAlert(getActivity(), title, instructions);
			setFieldText(R.id.password, "");
		}
	}

	@Override
	public void onEventWithData(String e, Object data)
	{
		setSpinnerVisibility(View.GONE);

		if (e.equals("authentication_task"))
		{
			onLoginSuccess();
		}
	}

	@Override
	public int getBackgroundResourceId()
	{
		return R.color.overlay_sharing_black;
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.twitter_login;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setBackgroundResource(getBackgroundResourceId());
		getActivity().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setupCloseButton();
		setupLoginButton();

		// The client exists only from here on, so attemptLogin relies on onCreateView having run.
		authenticator = new TwitterClient(this);
		if (authenticator.isAuthenticated())
		{
			onLoginSuccess();
		}

		return view;
	}
}
