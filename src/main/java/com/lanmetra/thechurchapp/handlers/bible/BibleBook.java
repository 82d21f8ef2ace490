/*
 * Plain holder for one book entry read from the books JSON. Every field keeps the raw string
 * value, and toString fills a fixed multi-line template for logging.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleBook {
    private static String bookFormat = "Bible Book:\n\tDam Id: %s\n\tBook Id: %s\n\tBook Name: %s\n\tBook Order: %s\n\tNumber of Chapters: %s";
    public String damId;
    public String bookId;
    public String bookName;
    public String bookOrder;
    public String numberOfChapters;

    @Override
    public String toString() {
        return String.format(bookFormat, this.damId, this.bookId, this.bookName, this.bookOrder, this.numberOfChapters);
    }
}
