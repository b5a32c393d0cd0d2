/*
 * Builds the words three digits at a time from the right, placing each group's words and scale in
 * front of what is already built.
 */
package com.garvador;

/**
 * Writes a whole amount in English words for the cheque: 1234 gives "one thousand two hundred
 * thirty-four".
 */
public class CheckConvertNumberToEnglishWords {
    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    private static final String[] SCALES = {"", " thousand", " million", " billion", " trillion",
            " quadrillion", " quintillion"};

    public static String convert(long number) {
        if (number == 0) return ONES[0];
        if (number < 0) return "minus " + convert(-number);
        String words = "";
        // Each pass takes the lowest three digits and moves one scale up. For 1002000 the groups
        // are 0, 2 and 1, giving "one million two thousand".
        for (int scale = 0; number > 0; scale++, number /= 1000) {
            int group = (int) (number % 1000);
            // Zero groups are skipped so no "zero thousand" appears, and a space is added only
            // when words already exist.
            if (group != 0) words = belowThousand(group) + SCALES[scale] + ("".equals(words) ? "" : " " + words);
        }
        return words;
    }

    private static String belowThousand(int number) {
        String words = number >= 100 ? ONES[number / 100] + " hundred" : "";
        number %= 100;
        if (number == 0) return words;
        // Values below twenty come straight from ONES; others join tens and ones with a hyphen, so
        // 45 gives "forty-five" and 40 gives "forty".
        String rest = number < 20 ? ONES[number] : TENS[number / 10] + (number % 10 == 0 ? "" : "-" + ONES[number % 10]);
        return "".equals(words) ? rest : words + " " + rest;
    }
}
