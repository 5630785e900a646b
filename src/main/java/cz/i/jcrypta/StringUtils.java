package cz.i.jcrypta;

public class StringUtils {

    /**
     * Vrati <code>true</code> kdyz null nebo kdyz obsahuje jen mezery.
     * @param s String
     * @return null or whitespaces?
     */
    public static boolean isNullWhites(String s) {

        // trim() strips every char up to U+0020, so strings of tabs, newlines or other control
        // chars also count as blank; an empty string returns true.
        if (s == null || s.trim().length() == 0) {

            return true;
        }

        return false;
    }

    /**
     * Vrati <code>true</code> kdyz String obsahuje jen cislice.
     * @param s
     * @return is string digits
     */
    public static boolean isDigits(String s) {

        // Null returns false but an empty string returns true. Character.isDigit also accepts
        // non-ASCII Unicode digits.
        if (s != null) {

            int length = s.length();
            for (int x = 0; x < length; x++) {

                if (!Character.isDigit(s.charAt(x))) {

                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Vrati <code>true</code> kdyz String obsahuje jen cislice a pismena.
     * @param s
     * @return is string alpanumeric
     */
    public static boolean isDigitsLetters(String s) {

        if (s != null) {

            int length = s.length();
            for (int x = 0; x < length; x++) {

                if (!Character.isDigit(s.charAt(x)) && !Character.isLetter(s.charAt(x))) {

                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Vrati <code>true</code> kdyz String je jen 7-bit ASCII (0-127).
     * @param s - input string
     * @return is 7-bit ASCII?
     */
    public static boolean is7bitASCII(String s) {

        // java kodovani pouziva vzdycky 16 bitu -> Unicode
        // ASCII je vzdycky z 0-127

        if (s != null) {

            int length = s.length();
            for (int x = 0; x < length; x++) {

                char c = s.charAt(x);
                // A char is one UTF-16 unit, so any non-ASCII character, each surrogate half
                // included, gives a unit of 128 or more.
                if (c >= 128) {

                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Vrati <code>true</code> kdyz String je jen ASCII 32-127.
     * @param s - input string
     * @return is 32-127 ASCII?
     */
    public static boolean is32To127ASCII(String s) {

        // java kodovani pouziva vzdycky 16 bitu -> Unicode
        // ASCII je vzdycky z 0-127

        if (s != null) {

            int length = s.length();
            for (int x = 0; x < length; x++) {

                char c = s.charAt(x);
                // Accepts 32 to 127 inclusive, so DEL passes while tab and newline fail; an empty
                // string returns true.
                if (c < 32 || c >= 128) {

                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Smackne kazdou skupinu mezer jen na jedinou mezeru.
     * @param input
     * @return string with squeezed spaces
     */
    public static String squeezeSpaces(String input) {
    	// Throws NullPointerException on null. After a cut the string is shorter and i moves on
    	// past the kept space, e.g. "a   b" becomes "a b".
    	for (int i = 0; i < input.length(); i++) {
    		if (input.charAt(i) == ' ') {
    			int j;
    			for (j = i; j < input.length() && input.charAt(j) == ' '; j++) { }
    			if (i != j) {
    				// Keeps the space at i and drops the rest of the run; j > i here, and a single
    				// space leaves input unchanged.
    				input = input.substring(0, i + 1) + input.substring(j);
    			}
    		}
    	}
    	return input;
    }

    /**
     * Kdyz <code>null</code> tak ""; jinak string
     * @param text
     * @return text or ""
     */
    public static String emptyOnNull(String text) {
		if (text == null)
			return "";
		else
			return text;
	}
    
    public static String ridOfWhitespaces(String s){
    	return s.trim();
    }

    public static void main(String[] args) {

        // 7-bit ASCII test
        StringBuilder sb = new StringBuilder();
        // Covers all values 0 to 255, so both checks should print false.
        for (int i = 0; i <= 255; i++) {

            char c = (char) i;
            sb.append(c);
        }
        String s = sb.toString();
        System.out.println("----------------------------------------------");
        System.out.println(s);
        System.out.println("is32To127ASCII(): " + is32To127ASCII(s));
        System.out.println("is7bitASCII(): " + is7bitASCII(s));

        s = " `1234567890-=qwertyuiop[]asdfhjkl;'\\zxcvbnm,./~!@#$%^&*()_+QWERTYUIOP{}ASDFGHJKL:\"||ZXCVBNM<>?";
        System.out.println("---- vsechny znaky klavesnice ----------------");
        System.out.println(s);
        System.out.println("is32To127ASCII(): " + is32To127ASCII(s));
        System.out.println("is7bitASCII(): " + is7bitASCII(s));

        s = "abc\tdef\n1234";
        System.out.println("----------------------------------------------");
        System.out.println(s);
        System.out.println("is32To127ASCII(): " + is32To127ASCII(s));
        System.out.println("is7bitASCII(): " + is7bitASCII(s));

        s = "abc \u017d\u00ed\u017eali\u0161t\u011b 091";
        System.out.println("----------------------------------------------");
        System.out.println(s);
        System.out.println("is32To127ASCII(): " + is32To127ASCII(s));
        System.out.println("is7bitASCII(): " + is7bitASCII(s));
    }

}
