/*
 * Binds each BibleChapter to a row, showing its name and marking the row whose id equals the
 * handler's current chapter.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public class BibleChapterAdapter extends BibleAdapter<BibleChapter> {
    public BibleChapterAdapter(HandlerListFragment listFragment, List<BibleChapter> chapters, BibleHandler handler) {
        super(listFragment, chapters, handler);
    }

    @Override
    protected void bindItem(int position, View view, BibleChapter chapter) {
        TextView chapterName = (TextView) view.findViewById(R.id.bible_chapter_name);
        ImageView checkMark = (ImageView) view.findViewById(R.id.bible_chapter_current);

        chapterName.setText(chapter.chapterName);

        // Compares against handler.chapter, which BibleBookFragment sets just before opening this
        // list, so that chapter is shown as selected.
        setRowIndicator(checkMark, chapter.chapterId, this.handler.chapter);
    }
}
