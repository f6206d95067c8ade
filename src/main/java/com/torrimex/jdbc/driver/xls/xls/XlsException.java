/*
 * Raises the driver's SQL errors as an SQLException subtype; each constructor passes its reason,
 * cause or SQL state unchanged to the matching SQLException constructor.
 */
package com.torrimex.jdbc.driver.xls.xls;

import java.sql.SQLException;

/**
 * The SQLException that the driver and its xlsx engine raise.
 */
public class XlsException extends SQLException {

    private static final long serialVersionUID = 1L;

    public XlsException(String reason) {
        super(reason);
    }

    public XlsException(Throwable cause) {
        super(cause);
    }

    public XlsException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public XlsException(String reason, String sqlState, Throwable cause) {
        super(reason, sqlState, cause);
    }
}
