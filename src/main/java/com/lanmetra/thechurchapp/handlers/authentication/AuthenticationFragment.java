/*
 * Shows a sign-in form for the given AuthenticationHandler and sends the username plus a SHA-1
 * hash of the password to the handler's auth service URL as query parameters. The reply is parsed
 * by AuthenticationResultParser, which leads to one of three outcomes: navigate to the success
 * target, show a plain failure dialog, or show a dialog whose fix button opens a link in the
 * external browser. Form setup, sign-in and the remember-me checkbox all share the preference keys
 * authRemember, authUsername and authPassword. The form is prefilled from them, and each sign-in
 * rewrites them while the flag is set. Every step looks views up by id, so initializeContent must
 * run on the inflated layout.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.hash.HashGenerator;
import com.lanmetra.widgets.BetterImageView;

@SuppressLint("ValidFragment")
public class AuthenticationFragment extends HandlerFragment {

	/**
	 * Only the one-argument constructor sets this; the no-argument constructor leaves it null, yet
	 * initializeContent, the banner listener and navigateOnSuccess all read it.
	 */
	private AuthenticationHandler authHandler = null;
	
	public AuthenticationFragment() { }
	
	public AuthenticationFragment(AuthenticationHandler handler) {
		super(handler);
		authHandler = handler;
	}
	
	/**
	 * Captures the activity and authHandler when built; each click asks for a fresh banner
	 * NavigationHandler and navigates only when one comes back non-null.
	 */
	private OnClickListener createBannerClickListener(final AuthenticationHandler handler) {
		final Context context = getActivity();
		final AuthenticationHandler bannerOwner = authHandler;
		return new OnClickListener() {
			@Override
			public void onClick(View view) {
				NavigationHandler bannerHandler = bannerOwner.getBannerHandler();
				if (bannerHandler != null) bannerHandler.navigate(context);
			}
		};
	}

	private DialogInterface.OnClickListener createDismissListener() {
		return new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
	}

	private DialogInterface.OnClickListener createExternalLinkListener(final String url) {
		final Context context = getActivity();
		return new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				NavigationHandler.navigate("externalBrowser", url, context);
			}
		};
	}

	/**
	 * Checking stores only the flag, and username and password are written on the next sign-in by
	 * restoreCredentials. Unchecking removes all three keys and empties both fields at once.
	 */
	private OnClickListener createRememberListener() {
		final AuthenticationFragment fragment = this;
		return new OnClickListener() {
			@Override 
			public void onClick(View view) {
				if (((CheckBox)view).isChecked()) {
					fragment.saveRememberFlag();
				} else {
					fragment.clearCredentials();
				}
			}
		};
	}

	private OnClickListener createSignInListener(final AuthenticationHandler handler) {
		// The service URL is read once, when the button is bound, so later changes to the
		// handler's URL do not reach this listener.
		final String authServiceUrl = handler.getAuthServiceURL();
		final AuthenticationFragment fragment = this;

		return new OnClickListener() {
			@Override public void onClick(View view) {
				String username = fragment.getUsername();
				String password = fragment.getPassword();
				String url = fragment.buildAuthUrl(authServiceUrl, username, password);
				fragment.requestAuth(url, handler);
			}
		};
	}

	private void bindSignInButton(AuthenticationHandler handler) {
		Button signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(createSignInListener(handler));
	}

	private String buildAuthUrl(String baseUrl, String username, String hashedPassword) {
		// Uri.Builder percent-encodes each value and joins with & when the base already has a
		// query; e.g. base .../auth and user ann gives
		// .../auth?username=ann&hashedPassword=<hash>.
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.appendQueryParameter("username", username);
		builder.appendQueryParameter("hashedPassword", hashedPassword);
		return builder.build().toString();
	}
	
	private void clearCredentials() {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.remove("authRemember");
		editor.remove("authUsername");
		editor.remove("authPassword");
		editor.commit();
		
		// Fields are emptied too, so the form matches the cleared preferences.
		setTextOf(R.id.username, "");
		setTextOf(R.id.password, "");
	}
	
	private String getFieldText(int ResourceId) {
		return ((TextView) findViewById(ResourceId)).getText().toString();
	}
	
	/**
	 * Hashes on every call, so only the value sent in the URL is hashed; the field and anything
	 * saved from it keep the plain text.
	 */
	private String getPassword() {
		return HashGenerator.sha1Hash(getFieldText(R.id.password));
	}
	
	private String getUsername() {
		return getFieldText(R.id.username);
	}
	
	private void handleResult(String result, AuthenticationHandler handler) {
		AuthenticationResultParser parser = new AuthenticationResultParser();
		AuthenticationResult authResult = parser.parseResult(result);
		
		// A null parse result, from unparseable XML, is handled as a plain rejection, so the user
		// still gets a dialog.
		AuthenticationStatus status = AuthenticationStatus.REJECTED;
		if (authResult != null) status = authResult.getStatus();
		
		switch (status) {
		case ACCEPTED: 
			navigateOnSuccess();
			break;
		case REJECTED: 
			showErrorDialog(getString(R.string.authentication_failed));
			break;
		case REJECTED_WITH_ACTION:
			// authResult is non-null here because only a parsed result can carry this status; the
			// message comes from the rejected element and the link from the link element.
			showFixDialog(getString(R.string.authentication_failed) + "\n" + authResult.getMessage(), authResult.getLink());
			break;
		default: break;
		}
	}

	private void initializeForm() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		
		boolean remember = prefs.getBoolean("authRemember", false);
		CheckBox rememberBox = (CheckBox) findViewById(R.id.remember_me_checkbox);
		rememberBox.setChecked(remember);
		rememberBox.setOnClickListener(createRememberListener());

		// Both fields default to empty when nothing is stored; the password field receives the
		// plain text saved by restoreCredentials.
		setTextOf(R.id.username, prefs.getString("authUsername", ""));
		setTextOf(R.id.password, prefs.getString("authPassword", ""));
	}

	private void navigateOnSuccess() {
		NavigationHandler handler = authHandler.getAuthenticationSuccessHandler();
		if (handler != null) { handler.navigate(getActivity()); }
	}

	private void requestAuth(String url, final AuthenticationHandler handler) {
		final AuthenticationFragment fragment = this;
		// The spinner is hidden in both callbacks; a load error only writes a debug log and shows
		// no dialog.
		setSpinnerVisibility(View.VISIBLE);
		// Runs before the request, so with the flag set the current field values are saved
		// whatever the server answers.
		restoreCredentials();
		
		LanmetraApi.getInstance().loadFeed(url, handler.getHandlerName(), new FeedListener() {
			@Override public void FeedLoaded(String result) {
				fragment.setSpinnerVisibility(View.GONE);
				fragment.handleResult(result, handler);
			}
			@Override public void FeedLoadError(Exception e) {
				fragment.setSpinnerVisibility(View.GONE);
				Log.d("AuthenticationFragment", "ERROR: " + e.toString());
			}
		});
	}
	
	private void restoreCredentials() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		boolean remember = prefs.getBoolean("authRemember", false);
		// With the flag clear nothing is written, so preferences stay empty after the box was
		// unticked.
		if (remember) {
			saveCredentials(getFieldText(R.id.username), getFieldText(R.id.password));
		}
	}
	
	private void saveCredentials(String login, String password) {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putBoolean("authRemember", true);
		editor.putString("authUsername", login);
		editor.putString("authPassword", password);
		editor.commit();
	}
	
	private void saveRememberFlag() {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putBoolean("authRemember", true);
		editor.commit();
	}
	
	private void setAuthenticationTitle() {
		setTitle(getString(R.string.authentication_title));
	}
	
	private void setSpinnerVisibility(int visibility) {
		ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}
	
	private void setTextOf(int resourceId, String value) {
		TextView v = (TextView) findViewById(resourceId);
		v.setText(value);
	}
	
	private void setupBanner(AuthenticationHandler handler) {
		// The banner keeps its layout visibility unless the handler reports a non-empty image URL.
		if (handler.hasBannerImage()) {
			final BetterImageView bannerImage = (BetterImageView) findViewById(R.id.banner);
			bannerImage.setVisibility(View.VISIBLE);
			bannerImage.setCornerRadius(8.0);
			bannerImage.setOnClickListener(createBannerClickListener(handler));
			ImageLoader.display(bannerImage, handler.getBannerImageURL(), true);
		}
	}
	
	private void showErrorDialog(String message) {
		String ok = getString(R.string.ok);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so back or an outside touch cannot close it; only the button does.
		builder.setMessage(message)        
		       .setCancelable(false)
		       .setNeutralButton(ok, createDismissListener());
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showFixDialog(String message, String link) {
		String ignore = getString(R.string.ignore);
		final String fix = getString(R.string.fix);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The button labelled ignore only dismisses, while the one labelled fix opens the link in
		// the external browser.
		builder.setMessage(message)        
		       .setCancelable(false)
		       .setPositiveButton(ignore, createDismissListener())
		       .setNegativeButton(fix, createExternalLinkListener(link));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override 
	public int getLayoutResourceId() {
		return R.layout.authentication;
	}
	
	@Override 
	public void initializeContent() {
		// The title and banner are set first, then the button and the prefilled form; showContent
		// comes last, once every view is filled.
		setAuthenticationTitle();
		setupBanner(authHandler);
		bindSignInButton(authHandler);
		initializeForm();
		showContent();
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
