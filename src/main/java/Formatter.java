/*
 * Static string helpers that turn names and values into restricted character sets, URL-encode and
 * URL-decode text, make names usable as file or directory names, and split a command line into
 * arguments. The TYPE_ constants select a transformation in encode and decoded, and getEncoding
 * maps a configuration word to one of those constants. None of the methods keep state between
 * calls.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class Formatter {

    /**
     * Codes passed to encode and decoded; any other code falls back to formatAscii.
     */
    public final static int TYPE_UNFORMATTED = 0;
    public final static int TYPE_ASCII = 1;
    public final static int TYPE_ASCII2 = 2;
    public final static int TYPE_URL_UTF8 = 3;
    public final static int TYPE_ASCII23 = 4;

    public static String format(String value) {
        return formatBasic(value);
    }

    public static boolean isOk(String str) {
        return isBasic(str);
    }

    public static String formatAscii(String value)
    {
        char c;
        StringBuffer sb = new StringBuffer(256);

        for (int i=0;i<value.length();i++)
        {
            c = value.charAt(i);

            // Keeps only printable ASCII from space to tilde; each other char becomes one '-', so
            // the length is unchanged.
            if ((c >= '\u0020' && c <= '\u007E'))
                sb.append(c);
            else
                sb.append('-');
        }

        return sb.toString();
    }

    public static String formatAscii2(String value)
    {
        try
        {
            // Uses the platform default encoding named by the file.encoding property.
            String ce = System.getProperty("file.encoding");

            byte[] ba = value.getBytes(ce);

            // Equal byte and char counts mean each char took one byte, and the text is kept as
            // that charset turns it back. A multi-byte result falls back to formatAscii.
            if (ba.length == value.length())
                value = new String(ba, ce);
            else
                value = formatAscii(value);
        }
        catch ( UnsupportedEncodingException usee )
        {
            usee.printStackTrace();

            value = formatAscii(value);
        }

        return value;
    }

    public static String formatAscii23(String value)
    {
        char c;
        StringBuffer sb = new StringBuffer(256);

        for (int i=0;i<value.length();i++)
        {
            c = value.charAt(i);

            // Apostrophe, comma and braces become '-' before the formatAscii2 step.
            if (c=='\'' || c==',' || c=='{' || c=='}')
                sb.append('-');
            else
                sb.append(c);
        }

        return formatAscii2(sb.toString());
    }

    public static String formatBasic(String value)
    {
        char c;
        StringBuffer sb = new StringBuffer(256);

        for (int i=0;i<value.length();i++)
        {
            c = value.charAt(i);

            // Allowed set: letters, digits, '.', '-', '_', space and comma; isBasic accepts
            // exactly the same set.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c=='.' || c=='-' || c=='_' || c==' ' || c==',')
                sb.append(c);
            else
                sb.append('-');
        }

        return sb.toString();
    }

    public static boolean isBasic(String value)
    {
        char c;

        for (int i=0;i<value.length();i++)
        {
            c = value.charAt(i);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c=='.' || c=='-' || c=='_' || c==' ' || c==',')
                ;
            else
                return false;
        }

        // An empty string passes, since no char is checked.
        return true;
    }

    public static String decodeURL_UTF8E(String value) throws Exception
    {
        // A '+' is first turned into %2B, so it decodes to a literal plus instead of a space.
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    public static String encodeURL_UTF8(String value)
    {
        try
        {
            // If encoding fails, the original value continues to the replace step below.
            value = URLEncoder.encode(value, "UTF-8");
        }
        catch ( UnsupportedEncodingException usee )
        {
            usee.printStackTrace();
        }

        // URLEncoder writes spaces as '+'; a real '+' is already %2B, so every '+' here stands for
        // a space and becomes %20.
        return value.replace("+", "%20");
    }

    public static String encodeURL_UTF8E(String value) throws Exception
    {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
    public static String encodeURL(String value, String ce) throws Exception
    {
        return URLEncoder.encode(value, ce).replace("+", "%20");
    }

    public static String formatCommand(String value)
    {
        return value;
    }

    public static String formatFilename(String value)
    {
        value = value.trim();

        // Parallel arrays: badChars[i] becomes replacements[i], so both must stay the same length.
        // Example: "a:b?.ts" becomes "a-b#.ts".
        char[] badChars = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
        char[] replacements = {'-', '-', '-', '#', '#', '\'', '-', '-', '!'};

        for (int i=0;i<badChars.length;i++)
            value = value.replace(badChars[i], replacements[i]);

        return value;
    }

    public static String formatDirectory(String value)
    {
        value = value.trim();

        // Slashes and backslashes are not replaced, so path separators survive.
        char[] badChars = {':', '*', '?', '"', '<', '>', '|'};
        char[] replacements = {'-', '#', '#', '\'', '-', '-', '!'};

        for (int i=0;i<badChars.length;i++)
            value = value.replace(badChars[i], replacements[i]);

        // A trailing dot gets an underscore appended, so the name does not end in '.'.
        if (value.endsWith("."))
            value = value + "_";

        return value;
    }

    public static String formatDriveDirectory(String value)
    {
        value = value.trim();

        // Unlike formatDirectory, ':' is kept as well, so a drive prefix survives.
        char[] badChars = {'*', '?', '"', '<', '>', '|'};
        char[] replacements = {'#', '#', '\'', '-', '-', '!'};

        for (int i=0;i<badChars.length;i++)
            value = value.replace(badChars[i], replacements[i]);

        if (value.endsWith("."))
            value = value + "_";

        return value;
    }

    public static List<String> parseCommand(String s)
    {
        return parseCommand(s, true);
    }

    public static List<String> parseCommand(String s, boolean bLog)
    {
        // Null, or fewer than two chars after trimming, gives null rather than an empty list.
        // Trimming also means the first char is never a space, so ca[pos-1] below is always in
        // range.
        if (s == null || (s = s.trim()).length()<2)
            return null;

        char[] ca = s.toCharArray();

        int len = ca.length;
        int pos = 0;
        // Spaces inside quotes are kept in the token, and quote chars are not copied. Example: a
        // "b c" "" gives [a, b c, " "].
        int quoted = 0; //0=outside,1=inside

        char c;
        String token = "";

        List<String> args = new LinkedList<String>();

        while (pos<len)
        {
            c = ca[pos];

            // A quote that opens or closes quoting is dropped; a doubled quote inside quotes
            // copies one quote and skips the second.
            if (c=='"')
            {
                if (quoted==0)
                    quoted = 1;
                else
                {
                    // A doubled quote inside quotes is a literal quote.
                    if (pos+1<len && ca[pos+1]=='"')
                        token += ca[pos++];
                    else
                        quoted = 0;
                }

                pos++;
            }
            else
            {
                if (quoted==1)
                    token += ca[pos++];
                else	if (c==' ')
                {
                    // Only the first space of a run ends a token, so repeated spaces make no empty
                    // arguments. An empty token, as after "", is stored as a single space.
                    if (ca[pos-1]!=' ')
                    {
                        if (token.isEmpty())
                            args.add(" ");
                        else
                        {
                            args.add(token);
                            token = "";
                        }
                    }

                    pos++;
                }
                else
                    token += ca[pos++];
            }
        }

        // The last token is always added, as " " when empty, so the list is never empty.
        args.add((token.isEmpty()) ?" " :token);

        if (bLog)
        {
            int i = 0;
            String lstr = "parseCommand: ";

            for (String p : args)
                lstr += "[" + i++ + "]"+p;

            // Logs each argument with its index via DVScheduler.log.
            DVScheduler.log(lstr);
        }

        return args;
    }

    public static String encode(String value, int nf)
    {
        switch (nf)
        {
            case TYPE_UNFORMATTED: break;
            case TYPE_ASCII: value = formatAscii(value); break;
            case TYPE_ASCII2: value = formatAscii2(value); break;
            case TYPE_ASCII23: value = formatAscii23(value); break;
            case TYPE_URL_UTF8: value = encodeURL_UTF8(value); break;
            default: value = formatAscii(value);
        }

        return value;
    }

    public static String decoded(String value, int nf)
    {
        switch (nf)
        {
            case TYPE_UNFORMATTED: break;
            case TYPE_ASCII: value = formatAscii(value); break;
            case TYPE_ASCII2: value = formatAscii2(value); break;
            case TYPE_ASCII23: value = formatAscii23(value); break;
            // URL_UTF8 values are returned as they are here rather than decoded.
            case TYPE_URL_UTF8: break;
            default: value = formatAscii(value);
        }

        return value;
    }

    /**
     * Names are matched ignoring case after trimming; any other text returns def.
     */
    public static int getEncoding(String enc, int def)
    {
        enc = enc.trim();

        if (enc.equalsIgnoreCase("URL_UTF8"))
            return TYPE_URL_UTF8;

        if (enc.equalsIgnoreCase("ASCII"))
            return TYPE_ASCII;

        if (enc.equalsIgnoreCase("ASCII2"))
            return TYPE_ASCII2;

        if (enc.equalsIgnoreCase("ASCII23"))
            return TYPE_ASCII23;

        return def;
    }

}
