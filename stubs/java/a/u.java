// Stand-in for okhttp3's OkHttpClient (obfuscated name a.u) and its Builder (a_2, a() = build()); the app builds
// one only below API 21, for the okhttp data source stand-in.
package a;

public final class u
{
	public static final class a_2
	{
		public u a()
		{
			// The client does nothing.
			return new u();
		}
	}
}
