/*
 * Validates key strings with base-36 character checksums. Each method upper-cases the key and
 * strips dashes, then sums the values of characters 1 to 4 and of characters 6 to the end, with
 * digits worth 0–9 and letters worth 10–35. Each sum is reduced modulo 36, and the decoded
 * characters at positions 0 and 5 must equal the two results. check2025Dates first drops a
 * five-character prefix and adds fixed offsets before the modulo. The other methods also reject
 * keys with runs of zeros, too few letters or too many zeros, and two of them require a marker
 * letter at position 10. All methods are static and keep no state.
 */
package com.obvibex.ographer.data;

public class CheckUtils
{
    /**
     * Checks a key by comparing the characters at positions 0 and 5
     * (after dropping the first five characters) against checksums of the rest.
     */
    public static boolean check2025Dates(String key)
    {
    	// The length test counts the prefix and any dashes, because it runs before either is
    	// removed.
    	if (key==null || key.length()<15) return false;

        key=key.substring(5);
        key=key.toUpperCase();
        key=key.replace("-","");

        int checksum1=0;
        // Characters 1 to 4 feed the first checksum. For example, "A7" contributes 10 + 7 = 17.
        for (int i=1; i<5; i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            // Any character that is not a digit is scored as its distance from 'A' plus 10, so A
            // counts 10 and Z counts 35.
            if (c >= '0' && c <= '9') checksum1 += c-'0';
            else checksum1 = checksum1 + (c - 'A') + 10;
        }

        // Offset 2 is added before reducing, so a raw sum of 34 yields 0 and a raw sum of 40
        // yields 6.
        checksum1 = (checksum1 + 2) % 36;
        int checksum2 = 0;
        // Position 5 holds the check character for this range, so the sum starts at 6 and runs to
        // the end of the key.
        for (int i=6; i<key.length(); i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') checksum2 += c-'0';
            else checksum2 = checksum2 + (c - 'A') + 10;
        }
        // The offset here is 5, unlike the 2 used for the first checksum.
        checksum2 = (checksum2 + 5) % 36;

        long val1 = 0;
        // Positions 0 and 5 are decoded with the same base-36 rule as the summed characters, so
        // they can match any result from 0 to 35.
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') val1 = (long)(c-'0');
        else val1 = (long)((c - 'A') + 10);

        long val2 = 0;
        c = key.charAt(5);
        if (c >= '0' && c <= '9') val2 = (long)(c-'0');
        else val2 = (long)((c - 'A') + 10);

        return val1 == checksum1 && val2 == checksum2;
    }

    public static boolean checkWorldDates(String key)
    {
        // The length is checked before dashes are removed, so dashes count toward the minimum of
        // 10.
        if (key == null || key.length() < 10)
            return false;

        int letters=0, zeros=0;

        key = key.toUpperCase();        
        key = key.replace("-","");
        
        // Five zeros in a row anywhere in the dashless key reject it before any checksum is
        // computed.
        if (key.contains("00000"))
            return false;

        int checksum1 = 0;
        for (int i=1; i<5; i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                // Zeros and letters are tallied across both summed ranges. The check characters at
                // positions 0 and 5 are not tallied.
                if (c == '0') zeros++;
                checksum1 += c - '0';
            }
            else 
            {
                letters++;
                checksum1 = checksum1 + (c - 'A') + 10;
            }
        }
        
        // No offset is added here, unlike check2025Dates, so a raw sum of 40 gives 4.
        checksum1 = (checksum1) % 36;
                    
        int checksum2 = 0;
        for (int i=6; i<key.length(); i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                if (c == '0') zeros++;
                checksum2 += c - '0';
            }
            else 
            {
                letters++;
                checksum2 = checksum2 + (c - 'A') + 10;
            }
        }
        
        checksum2 = (checksum2) % 36;
        
        // At least two letters and at most three zeros are required among the summed characters,
        // so a key that is almost all digits fails even when its checksums match.
        if (letters <= 1 )
            return false;
        
        if (zeros >= 4)
            return false;
        
        long val1;
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') 
            val1 = (long)(c-'0');
        else 
            val1 = (long)((c - 'A') + 10);

        long val2;
        c = key.charAt(5);
        if (c >= '0' && c <= '9') 
            val2 = (long)(c-'0');
        else 
            val2 = (long)((c - 'A') + 10);       

        return val1 == checksum1 && val2 == checksum2;
    }

    /**
     * Battlemat checking; battlemat keys carry a 'B' at position 10.
     */
    public static boolean checkBattlematDates(String key)
    {
        // Dashes are removed before the length test, so 11 characters must remain without them,
        // which keeps the read at index 10 in range.
        key = key.toUpperCase();
        key = key.replace("-","");
        
        if(key.length() < 11)
            return false;
        
        // Position 10 lies inside the second summed range, so the 'B' marker also adds 11 to
        // checksum2.
        if(key.charAt(10) != 'B')
            return false;
        
        int letters=0, zeros=0;
       
        if (key.contains("00000"))
            return false;

        int checksum1 = 0;
        for (int i=1; i<5; i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                if (c == '0') zeros++;
                checksum1 += c - '0';
            }
            else 
            {
                letters++;
                checksum1 = checksum1 + (c - 'A') + 10;
            }
        }
        
        checksum1 = checksum1 % 36;
                    
        int checksum2 = 0;
        for (int i=6; i<key.length(); i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                if (c == '0') zeros++;
                checksum2 += c - '0';
            }
            else 
            {
                letters++;
                checksum2 = checksum2 + (c - 'A') + 10;
            }
        }
        
        checksum2 = (checksum2) % 36;
        
        if (letters <= 1 )
            return false;
        
        if (zeros >= 4)
            return false;
        
        long val1;
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') 
            val1 = (long)(c-'0');
        else 
            val1 = (long)((c - 'A') + 10);

        long val2;
        c = key.charAt(5);
        if (c >= '0' && c <= '9') 
            val2 = (long)(c-'0');
        else 
            val2 = (long)((c - 'A') + 10);        

        return val1 == checksum1 && val2 == checksum2;
    }
    
    /**
     * City level checking; city keys carry an 'S' at position 10.
     */
    public static boolean checkCityDates(String key)
    {
    	// This normalization runs before the length test, as in checkBattlematDates.
    	key=key.toUpperCase();
        key=key.replace("-","");
        
        
        if (key==null || key.length()<11) return false;

        // The 'S' marker adds 28 to checksum2, so a city key and a battlemat key that are
        // otherwise equal need different check characters at position 5.
        if (key.charAt(10)!='S') return false;
        
        int letters=0, zeros=0;
       
        if (key.contains("00000"))
            return false;

        int checksum1=0;
        for (int i=1; i<5; i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                if (c == '0') zeros++;
                checksum1 += (c-'0');
            }
            else 
            {
                letters++;
                checksum1 = checksum1 + ((c - 'A') + 10);
            }
        }

        checksum1 = checksum1 % 36;
        int checksum2=0;
        for (int i=6; i<key.length(); i++)
        {
            char c = key.charAt(i);
            if (c == '-') continue;
            if (c >= '0' && c <= '9') 
            {
                if (c == '0') zeros++;
                checksum2 += (c-'0');
            }
            else 
            {
                letters++;
                checksum2 = checksum2 + ((c - 'A') + 10);
            }
        }
        checksum2 = checksum2 % 36;

        if (letters <= 1 )
            return false;
        
        if (zeros >= 4)
            return false;
        
        long val1 = 0;
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') val1 = (long)(c-'0');
        else val1 = (long)((c - 'A') + 10);

        long val2 = 0;
        c = key.charAt(5);
        if (c >= '0' && c <= '9') val2 = (long)(c-'0');
        else val2 = (long)((c - 'A') + 10);

        return val1 == checksum1 && val2 == checksum2;
    }    
}
