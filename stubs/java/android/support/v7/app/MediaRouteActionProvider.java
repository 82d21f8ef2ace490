// Stand-in for the support mediarouter library's android.support.v7.app.MediaRouteActionProvider (not served): the
// action bar's cast button (id media_route_button), shown while the Cast framework knows a receiver device. A tap
// offers the device to cast to (the route chooser) or, during a session, to stop casting (the route controller).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;

public class MediaRouteActionProvider extends ActionProvider
{
	public MediaRouteActionProvider(Context context)
	{
		super(context);
		CastContext.getSharedInstance(context).a(new CastStateListener()
		{
			@Override
			public void onCastStateChanged(int newState)
			{
				refreshVisibility();
			}
		});
	}

	/** The button, with the menu item's icon and title. */
	@Override
	public View onCreateActionView(MenuItem item)
	{
		View button = onCreateActionView();
		((ImageButton) button).setImageDrawable(item.getIcon());
		button.setContentDescription(item.getTitle());
		return button;
	}

	@Override
	public View onCreateActionView()
	{
		// A plain ImageButton stands for the library's MediaRouteButton, so it shows no connecting
		// or connected state.
		ImageButton button = new ImageButton(getContext());
		button.setId(android.support.v7.mediarouter.R.id.media_route_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final CastContext cast = CastContext.getSharedInstance(getContext());
				final SessionManager sessions = cast.b();
				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				if (sessions.b() == null)
				{
					// Only the one device from getDevice is offered, where the library's chooser
					// dialog lists every route that matches its route selector.
					dialog.setTitle("Cast to").setItems(new String[] {cast.getDevice().c()}, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sessions.start(cast.getDevice(), true);
						}
					});
				}
				else
				{
					dialog.setTitle(sessions.b().b().c()).setPositiveButton("Stop casting", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sessions.end();
						}
					});
				}
				dialog.show();
			}
		});
		return button;
	}

	@Override
	public boolean overridesItemVisibility()
	{
		return true;
	}

	@Override
	public boolean isVisible()
	{
		return CastContext.getSharedInstance(getContext()).getCastState() != 1;
	}
}
