// Stand-in for the Bypass markdown renderer (in.uncod.android.bypass, not served): markdown is turned into HTML by
// commonmark, then into styled text by android.text.Html; block quotes take the option's colour, and horizontal
// rules are dropped when disabled.
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.QuoteSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Node;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Bypass
{
	private final Options options;

	public Bypass(Context context, Options options)
	{
		this.options = options;
	}

	public CharSequence markdownToSpannable(String markdown)
	{
		Node document = Parser.builder().build().parse(markdown);
		if (!options.hruleEnabled)
		{
			document.accept(new AbstractVisitor()
			{
				@Override
				public void visit(ThematicBreak thematicBreak)
				{
					thematicBreak.unlink();
				}
			});
		}
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(HtmlRenderer.builder().build().render(document)));
		for (QuoteSpan span : text.getSpans(0, text.length(), QuoteSpan.class))
		{
			text.setSpan(new QuoteSpan(options.blockQuoteColor), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
			text.removeSpan(span);
		}
		// Html ends every paragraph with blank lines: drop the trailing ones.
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
		{
			end--;
		}
		return text.delete(end, text.length());
	}

	public static class Options
	{
		private int blockQuoteColor = 0xff0000ff;
		private boolean hruleEnabled = true;

		public Options setBlockQuoteColor(int color)
		{
			blockQuoteColor = color;
			return this;
		}

		public Options setHruleEnabled(boolean enabled)
		{
			hruleEnabled = enabled;
			return this;
		}
	}
}
