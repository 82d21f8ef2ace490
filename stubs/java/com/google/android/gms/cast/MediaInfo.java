// Stand-in for the Google Cast SDK's com.google.android.gms.cast.MediaInfo (not served): the media loaded on a
// receiver (content id, content type, metadata, stream type), with the obfuscated member names the app calls.
package com.google.android.gms.cast;

public class MediaInfo
{
	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String contentId;
	private String contentType;
	private MediaMetadata metadata;
	private int streamType;

	private MediaInfo(String contentId)
	{
		this.contentId = contentId;
	}

	/** content id (the media URL) */
	public String b()
	{
		return contentId;
	}

	public MediaMetadata e()
	{
		return metadata;
	}

	public String getContentType()
	{
		return contentType;
	}

	public static class Builder
	{
		private final MediaInfo info;

		public Builder(String contentId)
		{
			info = new MediaInfo(contentId);
		}

		/** content type */
		public Builder a(String contentType)
		{
			info.contentType = contentType;
			return this;
		}

		public Builder a(MediaMetadata metadata)
		{
			info.metadata = metadata;
			return this;
		}

		/** stream type */
		public Builder a(int streamType)
		{
			info.streamType = streamType;
			return this;
		}

		/**
		 * The info is returned unchecked here, while the Cast SDK's build() rejects an empty
		 * content id, an empty content type or an unset stream type.
		 */
		public MediaInfo a()
		{
			return info;
		}
	}
}
