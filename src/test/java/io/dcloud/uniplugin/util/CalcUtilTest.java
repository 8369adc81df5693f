/*
 * Checks how CalcUtil reads option values from a loosely typed map: numbers given as boxed numbers
 * or numeric text, strings with or without a fallback, booleans given as Boolean or text, and the
 * text size chosen for a size tag.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class CalcUtilTest {

    /**
     * JUnit makes a new instance for each test method, so this map starts empty in every test and
     * no key carries over from one test to the next.
     */
    private final Map<String, Object> options = new HashMap<>();

    @Test
    public void numbersComeAsNumbersOrNumericText() {
        options.put("int", 12);
        options.put("long", 13L);
        options.put("double", 14.7);
        options.put("text", "15");
        options.put("decimalText", "16.5");
        options.put("word", "abc");
        options.put("null", null);

        assertEquals(12, CalcUtil.getMapIntValue(options, "int", -1));
        assertEquals(13, CalcUtil.getMapIntValue(options, "long", -1));
        // A double or decimal text is cut toward zero rather than rounded: 14.7 gives 14 and
        // "16.5" gives 16.
        assertEquals(14, CalcUtil.getMapIntValue(options, "double", -1));
        assertEquals(15, CalcUtil.getMapIntValue(options, "text", -1));
        assertEquals(16, CalcUtil.getMapIntValue(options, "decimalText", -1));
        // Non-numeric text, a key mapped to null and an absent key all fall back to the given
        // default of -1.
        assertEquals(-1, CalcUtil.getMapIntValue(options, "word", -1));
        assertEquals(-1, CalcUtil.getMapIntValue(options, "null", -1));
        assertEquals(-1, CalcUtil.getMapIntValue(options, "missing", -1));
    }

    @Test
    public void textAndMissingKeys() {
        options.put("tag", "一号仓库");
        options.put("number", 5);
        options.put("null", null);

        assertEquals("一号仓库", CalcUtil.getMapValue(options, "tag"));
        // The fallback form turns a non-text value into its text, so 5 reads as "5", while "M" is
        // used only for an absent or null key.
        assertEquals("5", CalcUtil.getMapValue(options, "number", "M"));
        assertNull(CalcUtil.getMapValue(options, "missing"));
        assertNull(CalcUtil.getMapValue(options, "null"));
        assertEquals("M", CalcUtil.getMapValue(options, "missing", "M"));
        assertEquals("M", CalcUtil.getMapValue(options, "null", "M"));
    }

    @Test
    public void booleansComeAsBooleansOrText() {
        options.put("bool", false);
        options.put("text", "false");
        options.put("upper", "TRUE");
        options.put("word", "yes");

        assertFalse(CalcUtil.getMapValue(options, "bool", true));
        assertFalse(CalcUtil.getMapValue(options, "text", true));
        // Text is read without regard to case, so "TRUE" overrides the default of false.
        assertTrue(CalcUtil.getMapValue(options, "upper", false));
        assertTrue(CalcUtil.getMapValue(options, "word", true));
        assertTrue(CalcUtil.getMapValue(options, "missing", true));
    }

    @Test
    public void tagSizesGrowFromSToLAndDefaultToM() {
        int s = CalcUtil.getTextSizeByString("S");
        int m = CalcUtil.getTextSizeByString("M");
        int l = CalcUtil.getTextSizeByString("L");
        assertTrue(s < m && m < l);
        // An unknown tag and null both fall back to the M size.
        assertEquals(m, CalcUtil.getTextSizeByString("XL"));
        assertEquals(m, CalcUtil.getTextSizeByString(null));
    }
}
