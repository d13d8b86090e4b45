package valnorel;

import java.nio.charset.Charset;

public class StringUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    private StringUtils() {}
    
    /**
     * Decodes the bytes as UTF-8
     */
    public static String decodeUtf8(byte[] data) {
        return new String(data, UTF8);
    }

    /**
     * Joins a series of strings with the given glue
     *
     * @return String|null
     */
    public static String join(String[] strings,String glue){
        // An empty array gives null rather than "". For example, {"a","b"} with ", " gives "a, b".
        int k = strings.length;
        if(k==0){
            return null;
        }
        StringBuilder out=new StringBuilder();
        out.append(strings[0]);
        for(int x=1;x < k;x++){
            out.append(glue).append(strings[x]);
        }
        return out.toString();
    }

    /**
     * Removes all whitespace from a string
     *
     * @return The input string with all whitespace removed
     */
    public static String removeWhitespace(String str) {
        // Unlike hasWhitespace, a null str throws NullPointerException here.
        return str.replaceAll("\\s+", "");
    }

    /**
     * Finds if a string contains any whitespace characters
     * 
     * @return true if the input string contains at least one whitespace
     */
    public static boolean hasWhitespace(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); ++i) {
            if (Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
