package com.torrimex.jdbc.driver.xlsx;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in number formats of the xlsx format, by numFmtId; a workbook's styles name them by
 * id without writing their format code.
 */
public final class DataFormat {

    /**
     * Filled once by the static block and never written afterwards; class initialization completes
     * before any call to getFormat, so concurrent reads see the whole map.
     */
    private static final Map<Integer, String> BUILT_IN_FORMATS = new HashMap<>();

    static {
        BUILT_IN_FORMATS.put(0, "General");
        BUILT_IN_FORMATS.put(1, "0");
        BUILT_IN_FORMATS.put(2, "0.00");
        BUILT_IN_FORMATS.put(3, "#,##0");
        BUILT_IN_FORMATS.put(4, "#,##0.00");
        BUILT_IN_FORMATS.put(9, "0%");
        BUILT_IN_FORMATS.put(10, "0.00%");
        BUILT_IN_FORMATS.put(11, "0.00E+00");
        BUILT_IN_FORMATS.put(12, "# ?/?");
        BUILT_IN_FORMATS.put(13, "# ??/??");
        BUILT_IN_FORMATS.put(14, "mm-dd-yy");
        BUILT_IN_FORMATS.put(15, "d-mmm-yy");
        BUILT_IN_FORMATS.put(16, "d-mmm");
        BUILT_IN_FORMATS.put(17, "mmm-yy");
        BUILT_IN_FORMATS.put(18, "h:mm AM/PM");
        BUILT_IN_FORMATS.put(19, "h:mm:ss AM/PM");
        BUILT_IN_FORMATS.put(20, "h:mm");
        BUILT_IN_FORMATS.put(21, "h:mm:ss");
        BUILT_IN_FORMATS.put(22, "m/d/yy h:mm");
        BUILT_IN_FORMATS.put(37, "#,##0 ;(#,##0)");
        BUILT_IN_FORMATS.put(38, "#,##0 ;[Red](#,##0)");
        BUILT_IN_FORMATS.put(39, "#,##0.00;(#,##0.00)");
        BUILT_IN_FORMATS.put(40, "#,##0.00;[Red](#,##0.00)");
        BUILT_IN_FORMATS.put(45, "mm:ss");
        BUILT_IN_FORMATS.put(46, "[h]:mm:ss");
        BUILT_IN_FORMATS.put(47, "mmss.0");
        BUILT_IN_FORMATS.put(48, "##0.0E+0");
        BUILT_IN_FORMATS.put(49, "@");
    }

    private DataFormat() {
    }

    /**
     * @param numFmtId the id of a number format
     * @return its format code, or null when the id is not a built-in format
     */
    public static String getFormat(Integer numFmtId) {
        // Ids with no entry here, such as 5 to 8, 23 to 36 or a workbook's own numFmt ids, give
        // null, and so does a null id.
        return BUILT_IN_FORMATS.get(numFmtId);
    }
}
