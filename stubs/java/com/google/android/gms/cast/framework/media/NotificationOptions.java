// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.NotificationOptions (not
// served): the cast media notification's actions, compact actions, target activity and skip step.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions
{
	List<String> actions;
	int[] compactActionIndices;
	public String targetActivityClassName;
	long skipStepMs;

	public static class Builder
	{
		private final NotificationOptions options = new NotificationOptions();

		/** actions, and the indices of those shown in the compact view */
		public Builder a(List<String> actions, int[] compactActionIndices)
		{
			// The lists are taken unchecked here, while the Cast framework throws
			// IllegalArgumentException for more than five actions, for more than three compact
			// indices, or for an index out of range.
			options.actions = actions;
			options.compactActionIndices = compactActionIndices;
			return this;
		}

		/** target activity class name */
		public Builder a(String className)
		{
			options.targetActivityClassName = className;
			return this;
		}

		/** skip step in ms */
		public Builder a(long skipStepMs)
		{
			options.skipStepMs = skipStepMs;
			return this;
		}

		public NotificationOptions a()
		{
			return options;
		}
	}
}
