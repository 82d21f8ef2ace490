package com.lanmetra.util;

/**
 * This class allows you to escape xml string making it safer to use in an xml file.
 */
public class XmlEscaper {

    private static Dimensions defaultDimensions = new Dimensions(2, 80);

    /**
     *
     * @param originalText The original xml string that you want to escape.
     * @return The xml escaped text.
     */
    public static String escapeXml(String originalText, boolean shouldEscapeAngleBrackets) {
        // The ampersand is replaced first; doing it later would turn the inserted entities into
        // double-escaped text such as &amp;quot;.
        String escapedText = originalText.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;");

        // Angle brackets are left as they are unless asked, so the caller can escape only
        // attribute-style characters.
        if (shouldEscapeAngleBrackets)
            escapedText = escapedText.replace("<", "&lt;").replace(">", "&gt;");

        return escapedText;
    }



    private static class Dimensions {

        private int width;
        private int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
